package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.TimerTask;

/**
 * Class to generate a 19 byte/character
 * unique id based on a combination of
 * system time, ip address of generator,
 * and a counter to make collisions
 * virtually impossible.
 */
public abstract class IdGen
{
    //---------------------------------------------------------
    // CONTAINS GIDE SPECIFIC CONSTANTS TO SUPPORT DERIVED ID
    // HANDLING -- THIS IS THE CONSTANT THAT TELLS US WHAT THE
    // HIGHEST ALLOWABLE OFFSET VALUE IS FOR DERIVED OBJECTS.
    //---------------------------------------------------------
    public static final int maxGideDerivedIdOffsetCN = 99;

    //------------------------------------------------
    // IP ADDRESS OF THIS SERVER
    //------------------------------------------------

    /**
     * Cache of 4 bytes holding our 4 byte ip address.
     */
    private static final byte[] ipBytes = getIpBytes();

    /**
     * # of bytes used to hold ip address.
     */
    private static final int ipBytesLen = ipBytes.length;

    /**
     * System property used to get ip on startup (if provided).  First
     * we will attempt to get property as an integer directly storing
     * the bytes.  If this fails, we'll check mellano.atest.util.IdGen.ipString
     * to see if it was set.  If that fails, use computed value.
     */
    private static final String ipProperty = "mellano.atest.util.IdGen.ip"; 

    /**
     * System property checked on startup to get an ip address as
     * a string.  This will always be used instead of the computed
     * value if it is present.
     */
    private static final String ipPropertyAsString = "mellano.atest.util.IdGen.ipString"; 

    /**
     * Intermediate method to get our 4 byte ip address.
     * This method will look for the system property
     * defined by <code>ipProperty</code> constant.
     *
     * @return cache of 4 bytes holding our 4 byte ip address.
     */
    private static byte[] getIpBytes()
    {
        // The property names are declared below the field whose initializer calls this method.
        // Reading them during static initialization works only because they are compile-time
        // constants. The value is parsed as a long and cut to its low 32 bits.
        String ipString = System.getProperty(ipProperty);
        if (ipString != null)
        {
            long ipLong = Long.valueOf(ipString).longValue();
            int ipInt = (int) ipLong;
            byte[] ipBytes = new byte[4];
            add4BytesFromInt(ipBytes, 0, ipInt);
            return ipBytes;
        }
        InetAddress addr = null;

        String ipAddrAsString = System.getProperty(ipPropertyAsString);
        try
        {
            if (ipAddrAsString != null)
            {
                addr = InetAddress.getByName(ipAddrAsString);
            }
            else
            {
                addr = InetAddress.getLocalHost();
            }
        }
        catch (Exception e)
        {
            throw new IdGenException(Msg.def.get(Msg.errNoIpAddressCN), e);
        }
        // An IPv4 address gives 4 bytes. The id layout in uniqueId has room for exactly 4, so
        // longer addresses are rejected below.
        byte[] retval = addr.getAddress();

        // the address must not be longer than 4 bytes.
        if (retval.length > 4)
            throw new IdGenException(Msg.def.get(Msg.errLongIpAddressCN, "" + retval.length));
        return retval;
    }

    //------------------------------------------------
    // PROCESS ID VALUE (WE CREATE A UNIQUE NUMBER)
    //------------------------------------------------

    /**
     * Fake process id, taken from a port held open by this process.
     */
    private static final short fakePid = getFakePid();

    /**
     * The fake pid as 2 bytes.
     */
    private static final byte[] fakePidBytes = getFakePidBytes();

    /**
     * # of bytes used to hold fake pid value.
     */
    private static final int fakePidBytesLen = fakePidBytes.length;

    /**
     * System property used to get pid on startup (if provided); this
     * value read in as an int and translated into a short.
     */
    private static final String fakePidProperty = "mellano.atest.util.IdGen.pid"; 

    /**
     * Intermediate method to get our pid number/short value.
     * This method will look for the system property
     * defined by <code>fakePidProperty</code> constant.
     * Otherwise, it will try to grab a port from the system
     * and keep it open on the server for a long time (then it
     * closes it).  The port # is used as the pid value.
     *
     * @return pid to use in id.
     */
    private static short getFakePid()
    {
        String pidString = System.getProperty(fakePidProperty);
        if (pidString != null)
        {
            // Only the low 16 bits survive the cast, so 70000 becomes 4464.
            int pidInt = Integer.valueOf(pidString).intValue();
            short pidShort = (short) pidInt; 
            return pidShort;    
        }

        // portHoldMsecsDefault is declared further down but is a compile-time constant, so it
        // already holds 3600000 ms when this runs.
        try
        {
            // Port 0 asks for any free port. While this socket stays open, no other process on the
            // host can bind that port, so generators started within the hold time get different
            // values.
            ServerSocket skt = new ServerSocket(0);
            int port = skt.getLocalPort();

            // only 65536 ports can be opened, so this cast should always work!
            if (port > 65536)
                throw new IdGenException(Msg.def.get(Msg.errLongTcpPortCN));

            // hold the port open a long time, but then close it!
            TimerTask closeSktTask = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        skt.close();
                    }
                    catch (IOException ioe)
                    {
                        // nothing to do
                    }
                }
            };

            // schedules the object to be closed once the hold time has passed!
            SharedTimer.schedule(closeSktTask, getPortHoldMsecs());

            // cast is ok
            short portShort = (short) port;
            // Ports above 32767 become negative shorts; 40000 is stored as -25536. The two encoded
            // bytes are the same, and main reads them back as 40000.
            return portShort;
        }
        catch (Exception e)
        {
            throw new IdGenException(Msg.def.get(Msg.errNoProcessIdCN), e);
        }
    }

    /**
     * Method to get short value for pid as a 2 byte array value.
     * @return 2 byte byte array value with the pid in it.
     */
    private static byte[] getFakePidBytes()
    {
        byte[] bytes = new byte[2];
        // The short is stored low byte first, like every int in an id.
        add2BytesFromShort(bytes, 0, fakePid);
        return bytes;
    }

    //------------------------------------------------
    // START TIME VALUE
    //------------------------------------------------

    /**
     * Start time, as measured in epoch secs (ie millis/1000).
     * <p>
     * See if we were passed a start time, otherwise
     * use time now as measured in epoch seconds
     * (ie. millis/1000).
     */
    private static int startTime = getStartTime();


    /**
     * System property used to get startTime on startup (if provided); this
     * startTime must be epoch seconds (ie. millis/1000), though passed
     * in as a long (it should be a long value).
     */
    private static final String startTimeProperty = "mellano.atest.util.IdGen.startTime"; 

    /**
     * Getter to get startTime for current server, as measured in
     * epoch seconds.  
     * <p>
     * This method will look for the system property
     * defined by <code>startTimeProperty</code> constant if it
     * was set, or defaulted to System time which is accurate to the
     * the second.
     * @return start time in epoch seconds.
     */
    private static int getStartTime()
    {
        String startTimeString = System.getProperty(startTimeProperty);
        if (startTimeString != null)
        {
            // The long is cut to its low 32 bits before use as epoch seconds.
            long timeLong = Long.valueOf(startTimeString).longValue();
            int timeInt = (int) timeLong;
            return timeInt;
        }

        // default to current time
        return (int) (System.currentTimeMillis()/1000);
    }

    //------------------------------------------------
    // COUNTER VALUE
    //------------------------------------------------

    /**
     * Added to each name returned.  Each time method called, we increment
     * it; it wraps around on int overflow.
     */
    private static int counter = getInitialCount();


    /**
     * System property used to get counter on startup (if provided); this
     * counter must be long but will be cast to int on use.
     */
    private static final String counterProperty = "mellano.atest.util.IdGen.counter"; 
    /**
     * Method to get initial counter value, if provided.
     */
    private static int getInitialCount()
    {
        String countString = System.getProperty(counterProperty);
        if (countString != null)
        {
            // The long is cut to its low 32 bits, so 4294967297 becomes 1.
            long countLong = Long.valueOf(countString).longValue();
            int countInt = (int) countLong;
            return countInt;
        }
        return 0;
    }

    //------------------------------------------------
    // TIME TO HOLD THE PID PORT OPEN
    //------------------------------------------------

    /**
     * # of msecs to hold port open for pid port fetch.
     */
    private static final int portHoldMsecs = getPortHoldMsecs();

    /**
     * Static method to fetch value of holding port.
     * @return holding port.
     */
    private static int getPortHoldMsecs()
    {                                                     
        // portHoldMsecsProperty is declared below but is a compile-time constant, so it is already
        // set during static initialization.
        String portHoldString = System.getProperty(portHoldMsecsProperty);
        if (portHoldString != null)
            return Integer.valueOf(portHoldString).intValue();
        else
            return portHoldMsecsDefault;
    }

    /**
     * By default, we hold the port open for an hour.
     */
    private static final int portHoldMsecsDefault = 60*60*1000;

    /**
     * System property used to get porthold on startup (if provided); this
     * value must be set in msecs (ie millis).
     */
    private static final String portHoldMsecsProperty = "mellano.atest.util.IdGen.portHoldMsecs"; 

    //------------------------------------------------
    // USEFUL USTILITY METHODS FOR MANIUPLATING BUFFERS
    //------------------------------------------------

    
    /**
     * Method to encode an integer into 4 bytes.
     * @param dest where the bytes will be stored.
     * @param offset into that array to start.
     * @param val integer that we are encoding into bytes.
     * @return number of bytes added (will be 4).
     */
    private static int add4BytesFromInt(byte[] dest, int offset, int val)
    {
        assert dest.length >= offset+4 
            : "array not big enough";

        // Low byte first: 0x01020304 is stored as 04 03 02 01. getIntFromBytes reads it back in
        // the same order.
        dest[offset] = (byte) (val & 0xFF);
        val >>>= 8;
        dest[offset+1] = (byte) (val & 0xFF);
        val >>>= 8;
        dest[offset+2] = (byte) (val & 0xFF);
        val >>>= 8;
        dest[offset+3] = (byte) (val & 0xFF);

        return 4;
    }


    /**
     * Static method to return an integer from 4 bytes in a buffer,
     * starting at the indicated offset. Note that we will not
     * enforce big/little Endian usage (not an issue in this context).
     * @param orig bytes holding integer.
     * @param offset where the integer is located.
     * @return an integer from those 4 bytes.
     */
    private static int getIntFromBytes(byte[] orig, int offset)
    {
        // converts bytes into an int value by hand
        int val = 
                 (orig[offset+0] &  0xFF) 
    		|  ((orig[offset+1] & 0xFF)  << 8) 
    		|  ((orig[offset+2] & 0xFF)  << 16)
    		|  ((orig[offset+3] & 0xFF)  << 24);

        return val;
    }


    /**
     * Static method to return an short value from 2 bytes in a buffer,
     * starting at the indicated offset. Note that we will not
     * enforce big/little Endian usage (not an issue in this context).
     * @param orig bytes holding integer.
     * @param offset where the integer is located.
     * @return an integer from those 2 bytes.
     */
    private static int getShortFromBytes(byte[] orig, int offset)
    {
        // converts bytes into an int value by hand
        int val = 
                 (orig[offset+0] &  0xFF) 
    		|  ((orig[offset+1] & 0xFF)  << 8);

        // Both bytes are masked, so the result is unsigned, from 0 to 65535.
        return val;
    }


    /**
     * Method to encode a short into 2 bytes.
     * @param dest where the bytes will be stored.
     * @param offset into that array to start.
     * @param val short value that we are encoding into bytes.
     * @return number of bytes added (will be 2).
     */
    private static int add2BytesFromShort(byte[] dest, int offset, short val)
    {
        assert dest.length >= offset+2 
            : "array not big enough";

        dest[offset] = (byte) (val & 0xFF);
        // The short is sign-extended before the shift, but the low byte of the result is still the
        // original high byte: -25536 (0x9C40) gives 0x9C.
        val >>>= 8;
        dest[offset+1] = (byte) (val & 0xFF);

        return 2;
    }

    /**
     * Array of bytes used for base 64 translations.
     */
    private static final byte[] basis64 = new byte[]
    {
        // the following will be used for values 0x0 -- 0x3F
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 
        78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 
        97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 
        110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
        95, 45
    };
    
    /**
     * Method to convert an array of 3*n bytes into a set of 4*n 
     * base64 equivalent bytes.
     * @param from source array.
     * @param to destination array.
     */
    private static final void encodeBase64(byte[] from, byte[] to)
    {
        assert from != null 
            : "no source bytes for base 64 encoding";

        assert from.length%3 == 0 
            : "from array must be divisible by 3";
        
        assert to.length%4 == 0 
            : "to array must be divisible by 4";
        
        int sidx = 0;
        int didx = 0;
        while (sidx < from.length)
        {
            // Every 3 input bytes give four 6-bit values, high bits first, so 15 bytes give 20
            // values.
            int from0 = (int) from[sidx] & 0xFF;
            int from1 = (int) from[sidx+1] & 0xFF;
            int from2 = (int) from[sidx+2] & 0xFF;
            to[didx] =  (byte) (((from0 >>> 2) & 0x3F));
            // & binds tighter than |, and >>> tighter than &, so this joins the low 2 bits of
            // from0 with the high 4 bits of from1.
            to[didx+1] =  (byte) ((((from0 << 4) & 0x3F ) | from1 >>> 4 & 0x3F));
            to[didx+2] =  (byte) ((((from1 << 2) & 0x3F) | from2 >>> 6 & 0x3F));
            to[didx+3] =  (byte) (from2 & 0x3F);

            sidx+=3;
            didx+=4;
        }
        
        // map the 6 bit values to base64 characters
        int num = to.length;
        // Values range from 0 to 63, and basis64 has 64 entries, one per value, so the lookup
        // stays in range.
        for (int idx = 0; idx < num; idx++)
            to[idx] = basis64[to[idx]];
    }

    //------------------------------------------------
    // PUBLIC API FOR USING THE ID GENERATOR
    //------------------------------------------------

    /**
     * Generate a brand new, unique id for each call.  The id is based on
     * the server's ip address, the start time in seconds,
     * the pid of the server, and a counter to ramp up for multiple 
     * calls.
     * @return new unique id as a 19 byte string.
     */
    public static String uniqueId()
    {
        // Layout is 4 counter, 4 time, 4 IP, 2 pid and 1 zero pad byte, 15 in all. That is a
        // multiple of 3, as encodeBase64 requires.
        byte[] idBytes = new byte[15];

        int offset = 0;

        // put counter first, before we change it
        int count,time;
        synchronized (IdGen.class)
        {
            // Reading, incrementing and the wrap check share one lock, so no two threads get the
            // same counter and time pair.
            count = counter++;

            // After 2^32 ids the counter returns to 0, and time moves on one second so earlier
            // pairs are not repeated. For example, count -1 is handed out, counter becomes 0 and
            // startTime grows by 1.
            if (counter == 0)
            {	
                startTime++;
            }
            time = startTime;
        }
        offset += add4BytesFromInt(idBytes, offset, count);
        offset += add4BytesFromInt(idBytes, offset, time);

        // add ip address bytes
        System.arraycopy(ipBytes, 0, idBytes, offset, ipBytesLen);
        offset += ipBytesLen;

        // add fake pid bytes
        System.arraycopy(fakePidBytes, 0, idBytes, offset, fakePidBytesLen);
        offset += fakePidBytesLen;

        // add extra trailing pad/0 byte
        idBytes[offset++] = (byte) 0x00;

        assert offset == idBytes.length
            : "Generated id of " + offset +" bytes, should be "+ idBytes.length;

        byte[] base64IdBytes = new byte[20];
        encodeBase64(idBytes, base64IdBytes);
        // The 20th character encodes only the low 6 bits of the zero pad byte, so it never varies
        // and is dropped.
        return new String(base64IdBytes, 0, 19);
    }

    //------------------------------------------------
    // DERIVED ID SUPPORT
    //------------------------------------------------

    /**
     * Take the original id, decode it and derive a new id from it.
     * The new counter is original_count*100 + offset, so its last two
     * digits are the offset and dividing by 100 gives the old value back.
     * The time value is bumped by one second.
     *
     * @param gideId original id from GIDE object.
     * @param offset number to add, between 0 and maxGideDerivedIdOffsetCN.
     * @return derived id from original.
     */
    public static String gideDerivedId(String gideId, int offset)
    {
        // The offset must fit in the last two decimal digits, 0 to 99, so that dividing by 100
        // recovers the original count.
        if (offset > maxGideDerivedIdOffsetCN || offset < 0)
           throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadDerIdOffsetCN, "" + offset));

       if (gideId == null || gideId.length() != 19)
           throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadGideIdCN, gideId)); 

        // Restores a 20th character so the string holds whole 4-character groups. Only the pad
        // byte depends on it, and that character is cut off again below.
        String len20Id = gideId + 'X';

        // gets the counter of the original id
        byte[] decoded = Base64.decode(len20Id); 
        int oldCount = getIntFromBytes(decoded, 0);

        // counter must not be negative, and 100 times it plus the offset must fit the 4 counter
        // bytes, read back as an unsigned number by convertDerivedIdToOriginal.
        if (oldCount < 0 || 100L*oldCount + offset > 0xFFFFFFFFL)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadGideIdCN, gideId));

        // we also bump time by 1 sec
        int oldTime = getIntFromBytes(decoded, 4);
        int newTime = oldTime + 1;

        // Computed as a long, so it does not overflow; the check above keeps it within 32 bits.
        long newCount = 100L*oldCount + offset;

        // Example: count 7 with offset 3 gives 703, and convertDerivedIdToOriginal gets 703 / 100
        // = 7 back. The round trip holds for counts up to 42949671.
        int cursor = 0;
        // Only the counter and time bytes are rewritten. The IP and pid bytes stay those of the
        // original id.
        cursor += add4BytesFromInt(decoded, cursor, (int) newCount);
        cursor += add4BytesFromInt(decoded, cursor, newTime);

        String len20Retval = Base64.encode(decoded);

        String retval = len20Retval.substring(0, 19);
        return retval;
    }

    /**
     * Convert derived object back to its original id; the counter
     * was multiplied by 100 plus the offset during derivation,
     * so we decode the id and divide it by 100.  The time
     * is also pulled from id, and we subtract 1 second since
     * derivation always bumps the time up by 1 second.
     *
     * @param derivedId id of the derived object
     * @return original id of object where this object
     *         was derived from.
     */
    public static String convertDerivedIdToOriginal(String derivedId)
    {
        // Same 19-character length that uniqueId returns.
        if (derivedId == null || derivedId.length() != 19)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadDerIdCN, derivedId)); 

        String len20DerivedId = derivedId + 'X';
        
        byte[] decodedDerivedId = Base64.decode(len20DerivedId);

        // break down the derived id
        // The derived counter is read as an unsigned 32-bit number, as gideDerivedId stores it.
        long derivedCount = getIntFromBytes(decodedDerivedId, 0) & 0xFFFFFFFFL;
        int derivedTime = getIntFromBytes(decodedDerivedId, 4);

        // now we recreate the orig count and time.
        int origCount = (int) (derivedCount/100);
        // The division by 100 above drops the offset digits, so 703 gives 7. Time goes back the
        // one second that gideDerivedId added.
        int origTime = derivedTime - 1;
        
        int cursor = 0;
        cursor += add4BytesFromInt(decodedDerivedId, cursor, origCount);
        cursor += add4BytesFromInt(decodedDerivedId, cursor, origTime);

        String origId = Base64.encode(decodedDerivedId);

        return origId.substring(0, 19);
    }

    //------------------------------------------------
    // SUPPORT FOR MAIN TO PROVIDE STRING EXPLANATIONS
    //------------------------------------------------

    /**
     * Constructor is private because class is not meant to be instantiated.
     */
    private IdGen() {}

    /**
     * Little main to explain what an id is and/or print a new one.
     * @param args array of ids.
     * @throws Exception if ever something goes wrong.
     */
    public static void main(String[] args)
        throws Exception
    {
        // "-generate" prints one new id and exits. Otherwise every argument is explained as an id.
        if (args.length > 0 && "-generate".equals(args[0]))
        {
            System.out.println(IdGen.uniqueId());
            System.exit(0);
        }


        System.out.println(Msg.def.get(Msg.msgDecodedUniqueHeaderCN));

        StringBuffer line = new StringBuffer();
        for (int i = 0; i < args.length; i++)
        {
            String id = args[i];

            String paddedId = id + "X";
            byte[] decoded = Base64.decode(paddedId);

            int counter = getIntFromBytes(decoded, 0); 

             // Held as a long so the multiplication by 1000 below does not overflow an int.
             long creationTime = getIntFromBytes(decoded, 4);            
             Date creationDate = new Date(creationTime * 1000);
             // The second line for each id, marked with *, shows time and IP read in the opposite
             // byte order. Counter and pid are the same on both lines.
             byte[] reversed = reverseIntBytes(decoded, 4);
             long altCreationTime = getIntFromBytes(reversed, 0);
             Date altCreationDate = new Date(altCreationTime * 1000);

            byte[] ipBytes = new byte[ipBytesLen];
            System.arraycopy(decoded, 8, ipBytes, 0, ipBytes.length);		          
            InetAddress ipAddress = InetAddress.getByAddress(ipBytes);
            byte[] altIpBytes = reverseIntBytes(ipBytes, 0);
            InetAddress altIpAddress = InetAddress.getByAddress(altIpBytes);
            
            
            // The pid starts at byte 12, after the counter, the time and the 4 IP bytes.
            int pid = getShortFromBytes(decoded, 8+ipBytes.length); 
            
            line.setLength(0);
            ServerStatistics.printField(line, id, 3);                                    
            ServerStatistics.printField(line, String.valueOf(counter), 2);
            ServerStatistics.printField(line, creationDate.toString(), 4);
            ServerStatistics.printField(line, String.valueOf(pid), 1);
            ServerStatistics.printField(line, String.valueOf(ipAddress), -1);
            System.out.print(line.toString());                                  
            
            line.setLength(0);
            ServerStatistics.printField(line, id + "*", 3);                                    
            ServerStatistics.printField(line, String.valueOf(counter), 2);                    
            ServerStatistics.printField(line, altCreationDate.toString(), 4);
            ServerStatistics.printField(line, String.valueOf(pid), 1);
            ServerStatistics.printField(line, String.valueOf(altIpAddress), -1);
            System.out.print(line.toString());                                                 
        }
    }

    /**
     * Utility method used in our main to reverse the order of the bytes in a byte array
     * to see what conversions happen to integer values.
     * @param intBytes source bytes.
     * @param offset where the 4 bytes to reverse start.
     * @return array of revresed order bytes starting from offset
     */
    private static byte[] reverseIntBytes(byte[] intBytes, int offset)
    {
        byte[] retval = new byte[4];
        // intBytes must hold 4 bytes from offset; they are copied out in reverse order.
        int getIndex = 3;
        for (int i = 0; i < 4; i++)
        {
            retval[i] = intBytes[offset+getIndex];
            getIndex--;
        }
        return retval;
    }
}
