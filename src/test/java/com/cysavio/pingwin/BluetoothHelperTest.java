/*
 * Tests BluetoothHelper against Robolectric's shadow Bluetooth adapter, device and socket, with no
 * real radio. The helper runs its link on its own thread after start(), so the tests poll with
 * await until the expected state appears. Between polls they read the helper's private mmSocket
 * field and the socket's private fields through reflection to check the connection it made. Each
 * test turns the adapter on first, except the empty-address test, and the @After hook turns it off
 * again.
 */
package com.cysavio.pingwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** Robolectric gives each test a new adapter; the helper keeps the last one while it is on. */
    @After
    public void turnOffAdapter() {
        adapter().setEnabled(false);
    }

    /**
     * Polls the condition every 10 ms and fails the test with the given label once 10,000 ms have
     * passed without it holding.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the helper has made a socket, that socket is connected and the helper exposes an
     * output stream, then reads the field again to return that same socket.
     */
    private static BluetoothSocket connectedSocket(BluetoothHelper helper) throws InterruptedException {
        await("connection", () -> {
            BluetoothSocket socket = ReflectionHelpers.getField(helper, "mmSocket");
            return socket != null && socket.isConnected() && helper.getOutputStream() != null;
        });
        return ReflectionHelpers.getField(helper, "mmSocket");
    }

    @Test
    public void startBluetoothReportsAdapterStatus() {
        // The supported flag is static shadow state, so it is put back to true before the other
        // cases, which need a supported adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BluetoothHelper.ERROR_NOT_SUPPORTED, BluetoothHelper.startBluetooth());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        adapter().setEnabled(false);
        assertEquals(BluetoothHelper.ERROR_NOT_ENABLED, BluetoothHelper.startBluetooth());

        adapter().setEnabled(true);
        assertEquals(BluetoothHelper.ERROR_OK, BluetoothHelper.startBluetooth());
    }

    @Test
    public void pairedDevicesAreNameTabAddress() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(printer).setName("Printer");
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(scale).setName("Scale");
        // Two bonded devices give two entries, compared as a set because the helper's order is not
        // fixed.
        adapter().setBondedDevices(new HashSet<>(Arrays.asList(printer, scale)));
        adapter().setEnabled(true);
        BluetoothHelper.startBluetooth();

        String[] devices = BluetoothHelper.getPairedDevices();

        assertEquals(2, devices.length);
        assertEquals(Set.of("Printer\t" + ADDRESS, "Scale\t66:77:88:99:AA:BB"), new HashSet<>(Arrays.asList(devices)));
    }

    @Test
    public void startDiscoveryStartsAdaptersDiscovery() {
        adapter().setEnabled(true);

        assertTrue(new BluetoothHelper(ADDRESS, 0).startDiscovery());

        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void sppLinkCarriesBytesBothWaysAndCloses() throws Exception {
        adapter().setEnabled(true);
        // Channel 0 makes the helper connect by service UUID, as the check on the socket's mUuid
        // shows.
        BluetoothHelper helper = new BluetoothHelper(ADDRESS, 0);
        helper.start();
        BluetoothSocket socket = connectedSocket(helper);
        ParcelUuid uuid = ReflectionHelpers.getField(socket, "mUuid");
        assertEquals(BluetoothHelper.serviceUUID, uuid.getUuid());
        ShadowBluetoothSocket remote = shadowOf(socket);

        // write returns how many bytes it queued: 4 for "ping".
        assertEquals(4, helper.write("ping".getBytes()));
        // The sink holds what the helper sent to the far end; the feeder below supplies what the
        // far end sends back.
        InputStream sent = remote.getOutputStreamSink();
        await("bytes at the remote end", () -> {
            try {
                return sent.available() >= 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("ping", new String(sent.readNBytes(4)));

        remote.getInputStreamFeeder().write("pong".getBytes());
        StringBuilder received = new StringBuilder();
        // One read(16) may return only part of "pong", so results are appended until 4 characters
        // have arrived.
        await("bytes from the remote end", () -> received.append(new String(helper.read(16))).length() >= 4);
        assertEquals("pong", received.toString());
        // With the input drained, read returns an empty array instead of waiting.
        assertEquals(0, helper.read(16).length);

        // close is retried until it reports true, and only then is the socket checked as
        // disconnected.
        await("close", helper::close);
        assertFalse(socket.isConnected());
    }

    @Test
    public void channelLinkUsesRfcommChannel() throws Exception {
        adapter().setEnabled(true);
        // A non-zero channel, here 3, should appear as the socket's mPort.
        BluetoothHelper helper = new BluetoothHelper(ADDRESS, 3);
        helper.start();

        BluetoothSocket socket = connectedSocket(helper);

        assertEquals(3, (int) ReflectionHelpers.getField(socket, "mPort"));
        await("close", helper::close);
    }

    @Test
    public void writeQueuesAtMost1024BytesAndEmptyAddressClosesAtOnce() throws Exception {
        // The adapter is never enabled and the address is empty, so only the write queue and
        // shutdown are exercised.
        BluetoothHelper helper = new BluetoothHelper("", 0);
        assertEquals(1000, helper.write(new byte[1000]));
        // The queue holds 1024 bytes: 1000 are taken, then 24 of the next 100, then 0 once it is
        // full.
        assertEquals(24, helper.write(new byte[100]));
        assertEquals(0, helper.write(new byte[1]));

        helper.start();
        // With an empty address the thread ends by itself; join gives it up to 10 seconds.
        helper.join(10_000);
        assertTrue(helper.close());
    }

    /** A remote device that is off or out of range: every connect fails. */
    @Implements(BluetoothSocket.class)
    public static class ShadowUnreachableSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("device out of range");
        }
    }

    @Test
    @Config(shadows = ShadowUnreachableSocket.class)
    public void failedConnectClosesItsSocket() throws Exception {
        adapter().setEnabled(true);
        BluetoothHelper helper = new BluetoothHelper(ADDRESS, 0);
        helper.start();
        // The shadow's connect always throws, so the helper should report ERROR_CONNECTING.
        await("connect error", () -> helper.getError() == BluetoothHelper.ERROR_CONNECTING);
        await("close", helper::close);

        BluetoothSocket socket = ReflectionHelpers.getField(helper, "mmSocket");
        // The shadow's private state field shows the failed socket was closed, not just dropped.
        assertEquals("CLOSED", ReflectionHelpers.getField(shadowOf(socket), "state").toString());
    }
}
