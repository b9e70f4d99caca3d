/*
 * Robolectric tests that pin the behaviour of the plug-in's utility classes: zip round trips with
 * and without a root folder or password, file copy, move and delete, the performance-sample store,
 * the typed key-value wrapper, the double-click guard and type capture through TypeReference.
 * setUp runs before each test. It binds MMKV to the Robolectric application, because the MMKV
 * stub's defaultMMKV throws until initialize has run. It also makes the cache folder dir, against
 * which write and read resolve every path. Each test builds its own files under dir and checks
 * them back with read.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;

import cn.dorlatec.betauper.utils.FileUtils;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;
import cn.dorlatec.betauper.utils.PerfSamplerUtil;
import cn.dorlatec.betauper.utils.TypeReference;
import cn.dorlatec.betauper.utils.ZipUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Cache folder "utils" of the test application; every relative path given to write and every
     * FileUtils path in the tests sits under it.
     */
    private File dir;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        MMKV.initialize(application);
        dir = new File(application.getCacheDir(), "utils");
        dir.mkdirs();
    }

    /**
     * Makes the parent folders first so nested paths such as "one/sub/b.txt" work in one call, and
     * overwrites a file that already exists. Returns the written file so a test can pass its path
     * on.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads the whole file back as UTF-8, the same charset write uses, so "a" round-trips as "a".
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipUtilsZipsAndUnzipsWithAndWithoutRootAndPassword() throws Exception {
        File file = write("one/a.txt", "a");
        write("one/sub/b.txt", "b");
        // With only a source path the archive lands beside the file, named after it without its
        // extension: one/a.txt gives one/a.zip.
        String zipped = ZipUtils.zip(file.getPath());
        assertEquals(new File(dir, "one/a.zip").getPath(), zipped);
        // The returned array holds one entry per extracted file; an archive of a.txt alone gives
        // exactly one.
        assertEquals(1, ZipUtils.unzip(zipped, new File(dir, "out1").getPath(), null).length);
        assertEquals("a", read(new File(dir, "out1/a.txt")));

        // A target ending in a slash is taken as a folder, and the archive is named after the
        // source folder, giving with/one.zip; true keeps one as the top entry inside it.
        ZipUtils.zip(new File(dir, "one").getPath(), dir.getPath() + "/with/", true, null);
        // With a null target the archive is extracted into its own folder, so with/one.zip yields
        // with/one/sub/b.txt.
        ZipUtils.unzip(dir.getPath() + "/with/one.zip", null);
        assertEquals("b", read(new File(dir, "with/one/sub/b.txt")));
        // With false the folder's contents sit at the archive root, so flat/sub/b.txt has no one
        // level in between.
        ZipUtils.zip(new File(dir, "one").getPath(), dir.getPath() + "/flat.zip", false, null);
        ZipUtils.unzip(dir.getPath() + "/flat.zip", new File(dir, "flat").getPath(), null);
        assertEquals("b", read(new File(dir, "flat/sub/b.txt")));

        // The returned string is the archive path, used as-is by the unzips that follow.
        String locked = ZipUtils.zip(file.getPath(), dir.getPath() + "/locked.zip", "secret");
        try {
            // Unzipping an encrypted archive with a null password must throw ZipException with
            // exactly the message asserted below, so changing that text in ZipUtils breaks this
            // test.
            ZipUtils.unzip(locked, new File(dir, "out2").getPath(), null);
            fail("an encrypted archive needs its password");
        } catch (ZipException expected) {
            assertEquals("压缩文件已加密，请传入密码", expected.getMessage());
        }
        // The failed attempt does not block the folder: the right password then extracts a.txt
        // into out2.
        ZipUtils.unzip(locked, new File(dir, "out2").getPath(), "secret");
        assertEquals("a", read(new File(dir, "out2/a.txt")));

        try {
            // A text file written as broken.zip is not a valid archive; unzip must refuse it with
            // its own fixed message rather than extract nothing.
            ZipUtils.unzip(write("broken.zip", "not a zip").getPath(), new File(dir, "out3").getPath(), null);
            fail("a damaged archive is refused");
        } catch (ZipException expected) {
            assertEquals("压缩文件不合法,可能被损坏.", expected.getMessage());
        }
    }

    @Test
    public void fileUtilsMakesCopiesMovesAndDeletes() throws Exception {
        String base = dir.getPath();
        // Even with false, the missing folders made/deep are created together with the file.
        FileUtils.mkFile(base + "/made/deep/file.txt", false);
        assertTrue(new File(base, "made/deep/file.txt").isFile());
        assertTrue(FileUtils.mkDir(base + "/empty/dir"));

        write("src/a.txt", "a");
        write("src/sub/b.txt", "b");
        // Copying a single file creates the missing copy/one folders; with true the next copy
        // takes the whole src folder, sub folder included.
        FileUtils.copy(base + "/src/a.txt", base + "/copy/one/a.txt", false);
        assertEquals("a", read(new File(base, "copy/one/a.txt")));
        FileUtils.copy(base + "/src", base + "/tree", true);
        assertEquals("b", read(new File(base, "tree/sub/b.txt")));
        // move returns true and leaves nothing at the source, so tree is gone and its content sits
        // under moved.
        assertTrue(FileUtils.move(base + "/tree", base + "/moved", true));
        assertFalse(new File(base, "tree").exists());
        assertEquals("b", read(new File(base, "moved/sub/b.txt")));
        assertTrue(FileUtils.move(base + "/moved/a.txt", base + "/a-moved.txt", false));
        assertFalse(new File(base, "moved/a.txt").exists());

        // With false, delDir refuses src, which still holds a.txt and sub/b.txt, and returns
        // false; with true it removes the folder and its contents. A missing folder gives false
        // even with true.
        assertFalse(FileUtils.delDir(base + "/src", false));
        assertTrue(FileUtils.delDir(base + "/src", true));
        assertFalse(new File(base, "src").exists());
        assertTrue(FileUtils.delFile(base + "/a-moved.txt"));
        assertFalse(FileUtils.delDir(base + "/missing", true));
    }

    @Test
    public void perfSamplerUtilAddsReadsAndClearsSamples() {
        PerfSamplerUtil util = PerfSamplerUtil.getInstance().init(RuntimeEnvironment.getApplication());
        // Each sample is one JSON object text; read returns them as a JSON array in the order
        // added, so index 0 is the sample with fps 58.
        util.add("{\"cpuApp\":\"3\",\"fps\":\"58\"}");
        util.add("{\"cpuApp\":\"5\",\"memoryUsed\":\"40\"}");
        JSONArray samples = JSON.parseArray(util.read());
        assertEquals(2, samples.size());
        assertEquals("58", samples.getJSONObject(0).getString("fps"));
        assertEquals("40", samples.getJSONObject(1).getString("memoryUsed"));
        // After clear, read gives null rather than an empty array.
        util.clear();
        assertNull(util.read());
    }

    @Test
    public void mkvUtilKeepsEachTypeItEncodes() {
        // encode has an overload per stored type; any other object, such as the StringBuilder
        // below, is kept as its text, which decodeString returns as "as text".
        MkvUtil kv = MkvUtil.getInstance();
        kv.encode("s", "text");
        kv.encode("i", 7);
        kv.encode("b", true);
        kv.encode("f", 1.5f);
        kv.encode("l", 1L << 40);
        kv.encode("d", 2.25d);
        kv.encode("bytes", new byte[]{1, 2, 3});
        kv.encode("other", new StringBuilder("as text"));
        // Rect is a Parcelable; decodeParcelable with Rect.class must rebuild a Rect equal to the
        // one stored.
        kv.encode("parcel", new Rect(1, 2, 3, 4));
        assertEquals("text", kv.decodeString("s"));
        assertEquals(7, (int) kv.decodeInt("i"));
        assertTrue(kv.decodeBoolean("b"));
        assertEquals(1.5f, kv.decodeFloat("f"), 0);
        assertEquals(1L << 40, (long) kv.decodeLong("l"));
        assertEquals(2.25d, kv.decodeDouble("d"), 0);
        assertArrayEquals(new byte[]{1, 2, 3}, kv.decodeBytes("bytes"));
        assertEquals("as text", kv.decodeString("other"));
        assertEquals(new Rect(1, 2, 3, 4), kv.decodeParcelable("parcel", Rect.class));
        // A key never written reads as an empty string, not null.
        assertEquals("", kv.decodeString("missing"));

        // After removal the string key reads as "" again and the boolean as false, the defaults
        // for missing keys; clearAll then drops the rest, so the long reads 0.
        kv.removeValueForKey("s");
        kv.removeValuesForKeys(new String[]{"i", "b"});
        assertEquals("", kv.decodeString("s"));
        assertFalse(kv.decodeBoolean("b"));
        kv.clearAll();
        assertEquals(0, (long) kv.decodeLong("l"));
    }

    @Test
    public void noDoubleClickRefusesTheSameIdWithin800Ms() throws Exception {
        // mId is static and outlives a single test, so it is reset to an id no test uses before
        // the first check.
        NoDoubleClickUtil.mId = -1;
        // The first click on an id passes, a repeat right after it is refused, and a click on
        // another id passes at once.
        assertTrue(NoDoubleClickUtil.checkDoubleClick(1));
        assertFalse(NoDoubleClickUtil.checkDoubleClick(1));
        assertTrue(NoDoubleClickUtil.checkDoubleClick(2));
        // Waits 810 ms before repeating id 2, so the repeat falls outside the window and passes
        // again.
        Thread.sleep(810);
        assertTrue(NoDoubleClickUtil.checkDoubleClick(2));
    }

    @Test
    public void typeReferenceGivesItsTypeArgument() {
        // The anonymous subclass fixes List<String> as the type argument, so genericParamType
        // returns that parameterized type; the raw TypeReference at the end has none and yields
        // Object.class.
        ParameterizedType type = (ParameterizedType) new TypeReference<List<String>>() { }.genericParamType();
        assertEquals(List.class, type.getRawType());
        assertEquals(String.class, type.getActualTypeArguments()[0]);
        assertEquals(Object.class, new TypeReference() { }.genericParamType());
    }
}
