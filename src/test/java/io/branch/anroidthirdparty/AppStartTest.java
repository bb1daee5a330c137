/*
 * Starts the app under Robolectric and checks three results of startup: the application object is
 * a BranchCustomApplication, at least one line was logged under the Fabric tag, and
 * Branch.getInstance() returns an instance afterwards.
 */
package io.branch.anroidthirdparty;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.branch.referral.Branch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestApplicationStartsFabricThenBranch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BranchCustomApplication);
        assertTrue(ShadowLog.getLogsForTag("Fabric").size() > 0);
        assertNotNull(Branch.getInstance());
    }
}
