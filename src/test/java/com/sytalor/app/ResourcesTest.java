/*
 * Resolves string, style and drawable ids from two R classes through the application's resources,
 * and checks each resolves to the expected text or entry name, including one string formatted with
 * an argument.
 */
package com.sytalor.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-written R classes keep their ids, and aapt's table holds their texts under them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void handWrittenIdsResolveToTheirTexts() {
        assertEquals("文档扫描", context.getString(R.string.app_name));
        assertEquals("重新调整", context.getString(com.symerio.scanner.R.string.readjust));
        // The argument 3 is formatted into the string's placeholder.
        assertEquals("第 3 页", context.getString(com.symerio.scanner.R.string.processed_list_page, 3));
        assertEquals("继续", context.getString(com.symerio.scanner.R.string.continue_action));
        // getResourceEntryName gives the entry's name, so the style's dot form is expected rather
        // than the underscore of the field.
        assertEquals("Theme.TxxScanner", context.getResources().getResourceEntryName(com.symerio.scanner.R.style.Theme_TxxScanner));
        assertEquals("icon", context.getResources().getResourceEntryName(R.drawable.icon));
    }
}
