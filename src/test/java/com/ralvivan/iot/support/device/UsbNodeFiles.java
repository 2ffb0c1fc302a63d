/*
 * Base class for device tests. Before each test it points ralvivan.root at a temporary folder and
 * creates sys/class/xt_usb there, with the five node files each set to "0". Subclasses set and
 * inspect nodes through write and node, and the property is cleared after each test.
 */
package com.ralvivan.iot.support.device;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The USB node files, all "0", in a temporary folder that ralvivan.root points at. */
public abstract class UsbNodeFiles {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File nodes;

    @Before
    public void nodes() throws IOException {
        System.setProperty("ralvivan.root", tmp.getRoot().getPath());
        nodes = new File(tmp.getRoot(), "sys/class/xt_usb");
        // TemporaryFolder gives a new empty root for every test, so mkdirs succeeds here unless
        // the folder cannot be created.
        assertTrue(nodes.mkdirs());
        for (String name : new String[]{"channel", "dcdc_en", "host", "mode", "vbus_en"}) {
            write(name, "0");
        }
    }

    @After
    public void noRoot() {
        System.clearProperty("ralvivan.root");
    }

    protected void write(String name, String value) throws IOException {
        Files.write(new File(nodes, name).toPath(), value.getBytes(StandardCharsets.US_ASCII));
    }

    protected String node(String name) {
        try {
            // trim removes any trailing newline or spaces, so a node written as "1\n" still
            // compares equal to "1".
            return new String(Files.readAllBytes(new File(nodes, name).toPath()), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            // The IOException is rethrown as AssertionError, so node can be used inside assertions
            // without a throws clause.
            throw new AssertionError(e);
        }
    }
}
