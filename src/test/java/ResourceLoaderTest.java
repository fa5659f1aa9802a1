import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ResourceLoaderTest {

    /** Writes a file where the loaders find it: the test classes folder is on the phone's class path. */
    static void writeResource(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", name));
        out.write(data);
        out.close();
    }

    private static void writeShort(DataOutputStream out, int v) throws IOException {
        out.writeShort(v);
    }

    @Test
    public void stringTableReadsPlainAndExtendedEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(1);
        writeShort(out, 2);
        byte[] first = "Hi {".getBytes("UTF-8");
        writeShort(out, 7);
        out.writeByte(3);
        writeShort(out, first.length);
        out.write(first);
        byte[] second = "\u00e9\u0416".getBytes("UTF-8");
        writeShort(out, 0);
        out.writeByte(0);
        writeShort(out, second.length);
        out.write(second);
        writeResource("rl_test.str", bytes.toByteArray());

        ResourceLoader.loadStrings("/rl_test.str");
        assertEquals("Hi {", ResourceLoader.getString(0));
        assertEquals("\u00e9\u0416", ResourceLoader.getString(1));
    }

    @Test
    public void missingResourceOpensNothing() {
        assertNull(ResourceLoader.openStream("no_such_file.bin"));
    }
}
