// Stand-in for the PC SDK's push service kinds (package tech.brisavik.sdk.v5), which no registry
// serves.
package tech.brisavik.sdk.v5;

public enum PCPushServiceType {
    FCM,
    HMS
}
