/*
 * Runs KLW_UR04PI1 against a local ReaderServer on an ephemeral port, with tag A seen on antenna 1
 * and B on antenna 2. It checks that results carry the antenna, that setInventoryAnts limits the
 * reads, that power set over the network reads back and stays when an inventory starts, and that
 * init fails where nothing listens. Init results and power arrive asynchronously, so the test
 * waits on the listeners instead of on return values.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EY1Test.A;
import static com.calvovan.reader.KLW_UH55EY1Test.B;
import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;

import com.calvovan.reader.KLW_UH55EY1Test.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rf.sim.ReaderServer;
import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UR04PI1Test {
    final Events events = new Events();
    final KLW_UR04PI1 reader = new KLW_UR04PI1();

    /** EPC to the antenna it was last seen on */
    Map<String, Integer> seen() {
        Map<String, Integer> out = new TreeMap<>();
        // A later event for the same EPC overwrites the antenna, so the map holds the last antenna
        // seen.
        events.any.forEach(e -> out.put(e.getEpc(), e.getAntId()));
        return out;
    }

    @Test
    public void initInventoryStopAndPowerOverTheNetwork() throws Exception {
        RfField.set(A, B);
        RfField.find(B).antenna = 2;
        // Port 0 lets the server pick a free port; try-with-resources shuts the server down when
        // the test ends.
        try (ReaderServer server = new ReaderServer("127.0.0.1", 0)) {
            reader.setOnEventListener(events);
            reader.setInitListener(events);
            // The connect string is host:port, and type 1 takes it in that network form.
            reader.initReader(RuntimeEnvironment.getApplication(), "127.0.0.1:" + server.getPort(), 1);
            waitFor(() -> !events.init.isEmpty());
            assertEquals(List.of(true), events.init);

            reader.setInventoryAnts(new int[]{1, 2});
            reader.inventoryAnyTag();
            waitFor(() -> seen().size() == 2);
            assertEquals(Map.of(A, 1, B, 2), seen());
            reader.stopReading();
            // Waiting until the server stops reading keeps the next inventory from overlapping
            // this one.
            waitFor(() -> !server.isReading());

            // only the antennas asked for read
            events.any.clear();
            reader.setInventoryAnts(new int[]{2});
            reader.inventoryTag();
            // Three batch events give antenna 1 time to show up if the limit were ignored; here
            // inventoryTag also reports through the batch callback.
            waitFor(() -> events.any.size() >= 3);
            assertEquals(Map.of(B, 2), seen());
            reader.stopReading();
            waitFor(() -> !server.isReading());

            List<Integer> power = new CopyOnWriteArrayList<>();
            reader.setOnGotPowerListener(power::add);
            reader.setPower(17);
            // getPower is asked again on each poll because the new power may reach the reader
            // after the first query.
            waitFor(() -> {
                reader.getPower();
                return power.contains(17);
            });

            // the chosen power stays when an inventory starts
            reader.setInventoryAnts(new int[]{1});
            reader.inventoryAnyTag();
            power.clear();
            reader.getPower();
            assertEquals(List.of(17), power);
            reader.unitReader();
        }
    }

    @Test
    public void initFailsWithoutAReaderAtTheAddress() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 gives a port with nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        reader.setInitListener(events);
        reader.initReader(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, 1);
        waitFor(() -> !events.init.isEmpty());
        assertEquals(List.of(false), events.init);
    }
}
