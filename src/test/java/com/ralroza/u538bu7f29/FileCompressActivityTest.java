/*
 * Tests FileCompressActivity's ZIP packing. One test starts it with the intent from
 * CompressedPair.handOff, taps 打包为 ZIP and waits for the 已保存到 status. It then opens the only
 * archive in the tool's download folder and compares each entry byte for byte with the file of the
 * same name. The other test starts the activity with no files and expects a toast and no archive.
 */
package com.ralroza.u538bu7f29;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ralroza.Theme;
import com.ralroza.u56feu7247u538bu7f29.CompressedPair;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileCompressActivityTest {

    private static File zipDir() {
        return new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱/文件压缩");
    }

    @Test
    public void packsCompressedImagesIntoOneZip() throws Exception {
        CompressedPair pair = new CompressedPair();
        // The intent that handOff returns is the one the activity is launched with.
        Intent i = pair.handOff("文件压缩");
        FileCompressActivity act = Robolectric.buildActivity(FileCompressActivity.class, i).setup().get();
        // The handed-over files' sizes are not shown as errors.
        assertNull(ToolTestKit.find(act.getWindow().getDecorView(), TextView.class, t -> t.getCurrentTextColor() == Theme.error));

        ToolTestKit.click(act, "打包为 ZIP");
        ToolTestKit.waitFor(() -> ToolTestKit.findPrefix(act.getWindow().getDecorView(), "已保存到") != null);

        // Exactly one archive is expected, so any .zip already left in this folder would fail the
        // test.
        File[] zips = zipDir().listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zips[0].toPath()))) {
            // Entries are keyed by name, so a repeated name would overwrite one and make the size
            // check below fail.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) entries.put(e.getName(), zin.readAllBytes());
        }
        assertEquals(2, entries.size());
        // r[2] is a file path; entries are stored under that file's base name.
        for (String[] r : CompressedPair.records()) {
            File f = new File(r[2]);
            assertArrayEquals(Files.readAllBytes(f.toPath()), entries.get(f.getName()));
        }
        // The archive is listed with its share button.
        assertNotNull(ToolTestKit.findText(act.getWindow().getDecorView(), zips[0].getName()));
    }

    @Test
    public void emptyListSaysNothingToPack() {
        FileCompressActivity act = Robolectric.buildActivity(FileCompressActivity.class).setup().get();
        ToolTestKit.click(act, "打包为 ZIP");
        assertEquals("没有可打包的文件", ShadowToast.getTextOfLatestToast());
        // listFiles returns null when the folder was never created, which counts as zero archives.
        File[] zips = zipDir().listFiles();
        assertEquals(0, zips == null ? 0 : zips.length);
    }
}
