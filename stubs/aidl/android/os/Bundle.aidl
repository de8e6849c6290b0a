// Stand-in for the framework's Bundle.aidl, which Debian's aidl package does not ship: it lets
// aidl know android.os.Bundle as a parcelable when it generates IInAppBillingService.
package android.os;

parcelable Bundle;
