/*
 * Stand-in for the CPCL label printer, a Bluetooth device that can't be had here. It is not a
 * printer: it switches Robolectric's Bluetooth adapter on, takes the RFCOMM socket for a MAC
 * address, keeps each label job it receives as GBK text, and answers Get Printer Status (ESC 'h')
 * with the status byte that its caller sets.
 */
package ixlavik.cpcl;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInPrinter {
    private final List<String> jobs = new ArrayList<>();
    private volatile int status;

    public StandInPrinter(String macAddress) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(macAddress)
                .createRfcommSocketToServiceRecord(PrinterImpl.SPP_UUID);
        InputStream fromLibrary = shadowOf(socket).getOutputStreamSink();
        OutputStream toLibrary = shadowOf(socket).getInputStreamFeeder();
        // The pipe refuses writes once its reading thread has ended, so this one lives on.
        Thread reader = new Thread(() -> receive(fromLibrary, toLibrary), "stand-in printer");
        reader.setDaemon(true);
        reader.start();
    }

    /** The byte that answers ESC 'h': bit 0 busy, 1 paper out, 2 latch open, 3 battery low, 4 reset. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Waits up to five seconds for count whole label jobs and returns those received. */
    public synchronized List<String> awaitJobs(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (jobs.size() < count && System.currentTimeMillis() < deadline) {
            wait(100);
        }
        return new ArrayList<>(jobs);
    }

    private void receive(InputStream in, OutputStream out) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0x1B) {
                    if (in.read() == 'h') {
                        out.write(status);
                        out.flush();
                    }
                    continue;
                }
                job.write(b);
                if (b == '\n' && job.toString(StandardCharsets.ISO_8859_1).endsWith("PRINT\r\n")) {
                    synchronized (this) {
                        jobs.add(job.toString(Charset.forName("GBK")));
                        notifyAll();
                    }
                    job.reset();
                }
            }
        } catch (IOException e) {
            // The library's side of the pipe is gone: no more jobs come.
        }
    }
}
