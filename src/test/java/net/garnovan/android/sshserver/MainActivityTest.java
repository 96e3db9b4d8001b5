package net.garnovan.android.sshserver;

import static org.junit.Assert.assertEquals;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheAppNameInItsToolbar() {
        AppHost.startService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MaterialToolbar toolbar = controller.get().findViewById(R.id.toolbar);
            assertEquals("SSH Server", toolbar.getTitle().toString());
        }
    }
}
