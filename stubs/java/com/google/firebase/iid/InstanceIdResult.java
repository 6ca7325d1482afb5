// Stand-in for Firebase's InstanceIdResult, because Firebase is not served here. Only the member in use.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
