/*
 * Application startup hook that runs the inherited FabricApplication setup, then initializes
 * Branch with the application context.
 */
package io.branch.anroidthirdparty;

import io.branch.referral.Branch;
import io.fabric.unity.android.FabricApplication;

public class BranchCustomApplication extends FabricApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    // Branch object initialization
    Branch.getAutoInstance(this.getApplicationContext());
  }


}
