package com.cysavio.pingwin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Worker thread that keeps one RFCOMM link to deviceAddress open and reconnects once a second when
 * it drops. Callers exchange data only through write() and read(), which use the fixed 1024-byte
 * buffers. This thread flushes the output buffer and ReadThread fills the input buffer.
 */
public class BluetoothHelper extends Thread
{
    // error codes
    public static final int ERROR_OK=0; // ok
    public static final int ERROR_NOT_SUPPORTED=1; // not supported by this hardware
    public static final int ERROR_NOT_ENABLED=2; // not enabled
    public static final int ERROR_CONNECTING=3; // error connecting to device
    public static final int ERROR_WRITING=4; // error writing to device
    public static final int ERROR_UNKNOWN=5; // unknown error

    /**
     * The standard Serial Port Profile UUID, used for the service lookup when no explicit channel
     * is given.
     */
    public static final UUID serviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Shared by every instance and set only by startBluetooth.
     */
    private static BluetoothAdapter mBluetoothAdapter=null;

    private BluetoothSocket mmSocket;
    private InputStream mmInStream = null;
    private OutputStream mmOutStream = null;
    private int error;

    // variable indicating that the socket should be closed
    private volatile boolean mustCloseSocket;

    // variable indicating that the thread should close
    private volatile boolean isRunning;

    // variable indicating if the thread is closed
    private volatile boolean isClosed;

    // variable indicating if the socket is connected
    private volatile boolean isSocketConnected;

    // address of the device we are connected to
    private String deviceAddress;

    // channel to connect to
    private int deviceChannel;

    // thread used to read from streams
    private ReadThread readThread;

    // buffers used for i/o transfer
    private Buffer inputBuffer = new Buffer();
    private Buffer outputBuffer = new Buffer();

    // sleep for a number of miliseconds
    private void sleepMili(long mili){
        try {
            // Interrupts from close() land here and only end the sleep; the loops then stop
            // because isRunning is already false.
            sleep(mili);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // this will start the bluetooth interface
    public static int startBluetooth()
    {
        // The adapter is fetched again only when none is cached or the cached one is not fully on.
        if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON){
            try {
                // Obtem o BluetoothAdapter padrao do dispositivo Android
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    Log.e("pingwin", "Device does not support bluetooth");
                    return ERROR_NOT_SUPPORTED;
                }

                if (!mBluetoothAdapter.isEnabled())
                {
                    Log.e("pingwin", "Bluetooth is not enabled");
                    return ERROR_NOT_ENABLED;
                }
            }
            catch (Exception e)
            {
                Log.e("pingwin", "Error starting bluetooth "+e.getMessage());
                return ERROR_UNKNOWN;
            }
        }

        return ERROR_OK;
    }

    public boolean startDiscovery(){
        return mBluetoothAdapter.startDiscovery();

    }

    /**
     * Retorna uma lista com o nome do dispositivo e o MAC address de cada bluetooth pairado
     *
     * @return
     */
    public static String[] getPairedDevices() {
        // Each entry is "name<TAB>address". An empty array is returned when there is no adapter,
        // no bonded set, or any exception.
        String devices[];
        try {
            if (mBluetoothAdapter == null) {
                devices = new String[0];
            } else {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices == null) {
                    devices = new String[0];
                } else {
                    devices = new String[pairedDevices.size()];

                    int i = 0;
                    for (BluetoothDevice device : pairedDevices) {
                        devices[i++] = device.getName() + "\t" + device.getAddress();
                    }
                }
            }
        }
        catch(Exception e)
        {
            devices=new String[0];
            Log.e("pingwin", "Error getting paired devices "+e.getMessage());
        }

        return devices;
    }

    private boolean connect(){
        boolean available=false;

        Log.i("pingwin", "BLuetooth: Starting connection to  "+this.deviceAddress);

        if(mBluetoothAdapter!=null) {
            BluetoothDevice dispositivoPareadoSelecionado = mBluetoothAdapter.getRemoteDevice(this.deviceAddress);
            if(dispositivoPareadoSelecionado==null) {
                Log.e("pingwin", "BLuetooth: Unknown device " + this.deviceAddress);
            }
            else {
                available=connect(dispositivoPareadoSelecionado);
            }
        }

        return available;
    }

    /**
     * Shares the object lock with readFromStream, so the streams are not swapped during a read.
     */
    private synchronized boolean connect(BluetoothDevice dispositivo){
        // Cleared first so a close request left over from the previous link does not drop the new
        // one.
        mustCloseSocket=false;
        mmSocket=null;
        // Passing null closes any stream left from the previous socket.
        setInputStream(null);
        setOutputStream(null);

        try {
            Log.i("pingwin", "BLuetooth: Requesting socket to  " + this.deviceAddress);

            // A positive channel connects straight to that RFCOMM channel, using
            // createRfcommSocket looked up by reflection. Zero or negative uses the SDP lookup of
            // serviceUUID.
            if(this.deviceChannel>0){
                Method m = dispositivo.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                mmSocket = (BluetoothSocket)m.invoke(dispositivo, this.deviceChannel);
            }
            else {
                mmSocket = dispositivo.createInsecureRfcommSocketToServiceRecord(serviceUUID);
            }
        }
        catch (Exception e) {
            Log.e("pingwin", "Bluetooth: Failed to create socket");
            return false;
        }

        // Canceling discovery from adapter, this would slow down our connection
        mBluetoothAdapter.cancelDiscovery();


        // Make a connection to the BluetoothSocket
        try
        {
            Log.i("pingwin", "Bluetooth connecting to "+this.deviceAddress);
            // This is a blocking call and will only return on a
            // successful connection or an exception
            mmSocket.connect();
        }
        catch (IOException connectException)
        {
            Log.e("pingwin", "BLuetooth: Failed to connect to "+this.deviceAddress+": "+connectException.getMessage());

            // Unable to connect; close the socket and get out
            closeSocket();
            return false;
        }

        // get the input and output streams
        try {
            setInputStream(mmSocket.getInputStream());
            setOutputStream(mmSocket.getOutputStream());
        }
        catch(IOException e){
            Log.e("pingwin", "BLuetooth: Failed to get IO streams");
            closeSocket();
            return false;
        }

        Log.i("pingwin", "Bluetooth: connected to "+this.deviceAddress);
        // Set only after both streams are in place; run() reconnects whenever this is false.
        isSocketConnected=true;

        return true;
    }

    private boolean isConnected(){
        return this.isSocketConnected;
    }

    // Will close the socket
    public void closeSocket()
    {
        try
        {

            // A socket whose connect failed is closed too, so it is not left open.
            if (mmSocket!=null)
            {
                mmSocket.close();
                // Clearing the flag makes run() reconnect on its next pass.
                isSocketConnected=false;
            }
        }
        catch (IOException e) {}
    }

    /**
     * Returns true only once the thread has finished. The first call just asks both threads to
     * stop and returns false, so callers poll until it returns true.
     */
    public boolean close()
    {
        boolean ret=false;

        if(isClosed)
        {
            ret=true;
        }
        else if(isRunning)
        {
            isRunning=false;
            interrupt();

            if(readThread!=null)
            {
                readThread.interrupt();
            }
        }

        return ret;
    }


    public InputStream getInputStream()
    {
        return mmInStream;
    }

    public void setInputStream(InputStream input)
    {
        // The previous stream is closed before being replaced; close errors are only printed.
        if(mmInStream!=null)
        {
            try {mmInStream.close();} catch (IOException e) {e.printStackTrace();}
        }

        this.mmInStream=input;
    }

    public OutputStream getOutputStream()
    {
        return mmOutStream;
    }


    public void setOutputStream(OutputStream output)
    {
        if(mmOutStream!=null)
        {
            try {mmOutStream.close();} catch (IOException e) {e.printStackTrace();}
        }

        this.mmOutStream=output;
    }

    /**
     * reads from stream
     *
     * @param max_length
     */
    public synchronized byte[] readFromStream(int max_length)
    {
        // A max_length of zero, as when the input buffer is full, gives a zero-length read that
        // returns no bytes.
        byte[] buf=new byte[max_length];
        byte[] ret;
        int nBytes=0;

        try
        {
            // vamos ler!
            InputStream mInStream = this.getInputStream();

            if(mInStream!=null){
                nBytes=mInStream.read(buf);
            }

            // -1 means end of stream; it is returned as an empty array, not as an error.
            if(nBytes<0){
                nBytes=0;
            }

            // creating the return buffer
            ret = new byte[nBytes];
            System.arraycopy(buf,0, ret,0,nBytes);
        }
        catch(IOException e)
        {
            Log.e("pingwin", "Bluetooth: Socket closed ("+this.deviceAddress+")");
            // Any read failure asks run() to close the socket, after which it reconnects.
            mustCloseSocket=true;
            ret=new byte[0];
        }

        return ret;
    }


    private void readFromStream()
    {
        // Reads only as much as the input buffer can still hold, so Buffer.write never truncates
        // what was read.
        int length=this.inputBuffer.getAvailableLength();
        byte[] data = readFromStream(length);

        inputBuffer.write(data);
    }

    /**
     * Writes to stream
     * @param data
     */
    private boolean writeToStream(byte[] data)
    {
        boolean ret=false;

        try
        {
            OutputStream mOutStream = this.getOutputStream();
            if(mOutStream!=null){
                mOutStream.write(data);
                ret=true;
            }
        }
        catch (IOException e){
            Log.e("pingwin", "BLuetooth: Error writing: "+e.getMessage());
            mustCloseSocket=true;
        }

        return ret;
    }

    /**
     * Writes to stream, all we have
     */
    private void writeToStream()
    {
        int dataLength=this.outputBuffer.getSize();

        if(dataLength>0)
        {
            // Peeks without removing. The bytes are discarded only after the write succeeds, so a
            // failed write leaves them queued for the next connection.
            byte[] data = this.outputBuffer.read(dataLength, false);

            if(writeToStream(data))
            {
                this.outputBuffer.discard(dataLength);
            }
            else
            {
                // Once set, the error stays; nothing here resets it to ERROR_OK.
                this.error=ERROR_WRITING;
            }
        }
    }

    public int getError()
    {
        return this.error;
    }

    /**
     * Writes to the buffer
     *
     * @param data
     * @return Int, indicating how much was added to the output buffer
     */
    public int write(byte[] data)
    {
        // Returns how many bytes fitted. With 1000 bytes queued, a 100-byte write stores 24 and
        // the caller has to resend the other 76.
        return this.outputBuffer.write(data);
    }

    /**
     * Reads from the buffer
     *
     * @param length
     * @return
     */
    public byte[] read(int length)
    {
        // Removes what it returns; yields an empty array when nothing has arrived.
        return this.inputBuffer.read(length, true);
    }

    /**
     * Cria a thread de dispositivo generico.
     *
     * @param address
     * @param channel
     */
    public BluetoothHelper(String address, int channel)
    {
        this.deviceAddress=address;
        this.deviceChannel=channel;
        // A failure here is only recorded; run() still starts and keeps retrying the connection.
        this.error=startBluetooth();
    }


    @Override
    public void run()
    {
        // Without an address the thread marks itself closed at once and never starts ReadThread.
        if(this.deviceAddress==null || this.deviceAddress.trim().isEmpty()){
            // couldn't open because, no address found
            this.isRunning=false;
            this.isClosed=true;
            return;
        }

        // boolean variable telling that the thread is running
        this.isRunning=true;

        try
        {
            // starting the reading thread
            this.readThread=new ReadThread();
            this.readThread.start();


            while (this.isRunning)
            {
                // verificando se o socket esta aberto, caso nao esteja, abre ele
                if(this.mmSocket==null || !isConnected())
                {
                    // Retries once a second until connected or until close() clears isRunning.
                    if(!connect())
                    {
                        Log.i("pingwin", "Bluetooth connection error ("+this.deviceAddress+")");
                        this.error=ERROR_CONNECTING;
                    }

                    sleepMili(1000);

                    continue;
                }

                // vamos escrever dados que tenha no buffer de escrita
                writeToStream();

                // vamos verificar se temos que fechar o socket
                if(this.mustCloseSocket)
                {
                    closeSocket();
                }

                // Output is flushed about every 10 ms, while ReadThread polls only once a second.
                sleepMili(10);
            }
        }
        catch (Exception e){
            // for example an invalid address; the thread ends and the caller sees the error
            this.error=ERROR_UNKNOWN;
        }

        // closing the socket
        closeSocket();

        // Thread closed
        Log.i("pingwin", "Bluetooth: "+this.deviceAddress+" closed");
        this.isClosed=true;
    }

    /**
     * This thread will continually read data from the input stream
     *
     */
    public class ReadThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // Stops together with the outer thread and reads through the outer instance, so it
                // uses the same streams and input buffer.
                while(BluetoothHelper.this.isRunning)
                {
                    // verify if we have data, if so, we read it
                    readFromStream();

                    sleepMili(1000);
                }
            }
            catch (Exception e) {
                //TODO: Tratar exceptions que possam ocorrer
            }
        }
    }


    /**
     * This is a simple buffer class
     *
     */
    public class Buffer
    {
        /**
         * Fixed 1024-byte capacity; bytes 0 to bufferSize-1 hold the data, oldest first.
         */
        byte[] buffer;
        int bufferSize;

        public Buffer()
        {
            buffer=new byte[1024];
            bufferSize=0;
        }

        /**
         * Add data to the buffer
         *
         * @param data
         * @return
         */
        public synchronized int write(byte[] data)
        {
            // Data past the free space is dropped, not queued; the return value tells how much was
            // kept.
            int size= Math.min(data.length,(buffer.length-bufferSize));
            System.arraycopy(data,0,buffer,bufferSize,size);
            bufferSize+=size;

            return size;
        }

        /**
         * Read data from the buffer.
         *
         * @param length - size of data to be returned
         * @param destroy - discard data after read?
         *
         * @return
         */
        public synchronized byte[] read(int length, boolean destroy)
        {
            int size=Math.min(length, bufferSize);
            byte[] ret=new byte[size];

            System.arraycopy(buffer, 0, ret,0, size);

            if(destroy)
            {
                discard(size);
            }

            return ret;
        }


        /**
         * Discard data from buffer, usually used after
         * @param length
         */
        public synchronized void discard(int length)
        {
            byte[] newBuffer;

            // Keeps the unread tail at the front. With 10 bytes held, discard(4) moves bytes 4..9
            // to 0..5 and leaves bufferSize at 6. Discarding all or more just resets the size to
            // 0.
            if(length<bufferSize)
            {
                newBuffer=new byte[buffer.length];
                System.arraycopy(this.buffer,length,newBuffer,0,(bufferSize-length));
                buffer=newBuffer;
            }

            bufferSize-=length;
            if(bufferSize<0){
                bufferSize=0;
            }
        }

        public synchronized int getAvailableLength()
        {
            return buffer.length-bufferSize;
        }

        public synchronized int getSize()
        {
            return bufferSize;
        }
    }
}
