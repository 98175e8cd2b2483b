/*
 * Compresses and restores data in four forms: files on disk (zip or gzip, rewritten through a
 * "_tmp" sibling), streams and sockets wrapped in deflate or inflate filters, byte arrays run
 * directly through a Deflater or Inflater, and Java objects serialized to bytes and optionally
 * gzipped. Each writer has a reader that must be used with the same settings. For example,
 * compressStream with nowrap true pairs with unCompressStream with nowrap true, writeObject pairs
 * with readObject, and zipObject pairs with unZipObject. All members are static and keep no shared
 * state.
 */
package cmg.util.datamanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

/**
 * Compress utility class which has functionality to compress/unCompress data
 * in streams/sockets/arrays.
 */
public class Compress {

    /**
     * Chunk size for reading decompressed file data and for draining a Deflater; the serialization
     * buffer starts at eight times this value.
     */
    public final static int BUFFER_SIZE = 1024;

    public static void zipFile( String file ) throws IOException, FileNotFoundException
    {
        File zfilew = new File(file);
        File tmpFile = new File(file+"_tmp");
        FileInputStream in = new FileInputStream(file);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmpFile));

        try {
            out.setComment("Zip file created by Online Mediation");
            // The entry name is the bare file name with no directories, so unzipFile recreates the
            // file next to the archive.
            out.putNextEntry(new ZipEntry(zfilew.getName()));
            byte buffer[] = new byte[256];
            while (true) {
                int bytesRead = in.read(buffer);

                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            out.closeEntry();
            out.close();
            in.close();
            // The original is deleted before the rename because renaming onto an existing file can
            // fail; both return values are ignored.
            zfilew.delete();
            tmpFile.renameTo(zfilew);
        } catch (Exception e) {
            // Any failure after both streams are open removes the partial temporary archive and
            // rethrows the same exception.
            tmpFile.delete();
            throw e;
        }
    }

    /**
     * Uses the same temporary-file replacement as zipFile but in gzip format, which stores no
     * entry name, so the result keeps the original file name.
     */
    public static void gzipFile( String file ) throws IOException, FileNotFoundException {
        
        File gzfile = new File(file);
        File tmpFile = new File(file+"_tmp");
        FileInputStream in = new FileInputStream(file);
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(tmpFile));
        try {
            int bytesRead;
            byte buffer[] = new byte[256];
            while (true) {
                bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            out.finish();
            out.close();
            in.close();
            gzfile.delete();
            tmpFile.renameTo(gzfile);

        } catch (IOException e) {
            // Only IOException is caught here; the partial "_tmp" file is removed before the
            // exception is rethrown.
            tmpFile.delete();
            throw e;
        }
    }

    public static void unzipFile( String file, boolean erase ) throws IOException, FileNotFoundException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        File zfilew = new File(file);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zfilew)));
        // Only the first entry of the archive is extracted; any later entries are ignored.
        ZipEntry e = zis.getNextEntry();
        if (e == null) {
            throw new IOException("No zip entry found in "+file);
        }
        // The parent comes from the absolute path, so a bare relative archive name still resolves
        // to a folder.
        File dir = zfilew.getAbsoluteFile().getParentFile();
        File entryFile = new File(dir, e.getName());
        // Rejects entries whose canonical path leaves that folder. For example, "../other.txt"
        // beside "/data/a.zip" resolves to "/other.txt", which does not start with "/data/", so
        // the method throws before writing anything.
        if (!entryFile.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator)) {
            throw new IOException("Zip entry "+e.getName()+" is outside the folder of "+file);
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
        int nb;
        while ((nb = zis.read(buffer)) > 0) {
            bos.write(buffer, 0, nb);
        }
        zis.close();
        bos.close();
        // The archive is erased only after the entry is fully written and both streams are closed.
        if (erase) zfilew.delete();
    }

    public static void ungzipFile( String file, boolean erase ) throws IOException, FileNotFoundException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        File gzfilew = new File(file);
        GZIPInputStream giz = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzfilew)));
        // Drops the last three characters on the assumption of a ".gz" suffix, so
        // "/data/log.txt.gz" becomes "/data/log.txt"; a path shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String fileName = file.substring(0, file.length()-3);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName));
        int nb;
        while ((nb = giz.read(buffer)) > 0) {
            bos.write(buffer, 0, nb);
        }
        giz.close();
        bos.close();
        if (erase) gzfilew.delete();
    }

/**
* Wrap a stream so that data written to it is compressed with the deflation algorithm.
*
* @param out the DataOutputStream to compress a stream with deflation algorithm.
* @param level compression level (0-9, see Deflater class).
* @param strategy compression strategy (see Deflater class).
* @param nowrap compression flag (see Deflater class).
* @throws <code>IOException</code>
* @return DataOutputStream the compressed stream.
*/
    public static DataOutputStream compressStream( DataOutputStream out, int level, int strategy, boolean nowrap ) throws IOException
    {
        // With nowrap true the output is raw deflate data with no zlib header or checksum, so the
        // reader's Inflater must use the same flag.
        Deflater def = new Deflater(level,nowrap);
        def.setStrategy(strategy);
        // The deflater holds data until it emits a block, so the caller must call finish or close
        // on the returned stream to push out the last compressed bytes.
        DeflaterOutputStream des = new DeflaterOutputStream(out, def);
        DataOutputStream dos = new DataOutputStream(des);
        dos.flush();
        return dos;
    }

    public static void writeObject( ObjectOutputStream out, Vector v ) throws IOException
    {
        // Uses a default Deflater, which writes the zlib header, unlike the compressStream
        // overloads that default to nowrap true; only readObject reads this format.
        DeflaterOutputStream dos = new DeflaterOutputStream(out);
        ObjectOutputStream oos = new ObjectOutputStream(dos);
	oos.writeObject(v);
	oos.flush();
        // finish writes the remaining compressed bytes into out without closing it, so out can
        // still carry later data.
        dos.finish();
    }

/**
* Compress a stream using the default compression level of 1 (one), 
* the default strategy (0- Default_Strategy) and the default header flag (true).
* 
* @param out
* @see compressStream( DataOutputStream out, int level, int strategy, boolean nowrap ).
* @return DataOutputStream the compressed stream.
* @throws <code>IOException</code>.
*/
    public static DataOutputStream compressStream( DataOutputStream out ) throws IOException
    { return compressStream(out,Deflater.BEST_SPEED,Deflater.DEFAULT_STRATEGY,true); }

/**
* 
* @param s
* @see compressStream( DataOutputStream out ).
* @return DataOutputStream the compressed stream.
* @throw <code>IOException</code>
*/
    public static DataOutputStream compressSocket( Socket s ) throws IOException
    { 
        // The peer must read with unCompressSocket or unCompressSecureSocket to match nowrap true;
        // the compression level is BEST_SPEED (1).
        DataOutputStream dos = new DataOutputStream(s.getOutputStream());
        return compressStream(dos); 
    }

    public static DataOutputStream compressSecureSocket( SSLSocket ss ) throws IOException
    { 
        DataOutputStream dos = new DataOutputStream(ss.getOutputStream());
        return compressStream(dos); 
    }

/**
* UnCompress a stream sent over using the Inflation algorithm.
* 
* @param in
* @param nowrap
* @see compressStream( DataOutputStream out, int level, int strategy, boolean nowrap )
* @throws <code>IOException</code>
* @return DataInputStream
*/    
    public static DataInputStream unCompressStream( DataInputStream in, boolean nowrap ) throws IOException
    {
        // nowrap must match the writer's setting, otherwise reads fail with a format error.
        Inflater inf = new Inflater(nowrap);
        InflaterInputStream infs = new InflaterInputStream(in, inf);
        DataInputStream dis = new DataInputStream(infs);
        return dis;
    }

    public static Vector readObject( ObjectInputStream in ) throws IOException
    {
        Vector v = null;
        ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(in));
        // Any failure, including a missing class or an object that is not a Vector, is rethrown as
        // a plain IOException without the original cause.
        try
        { v = (Vector)ois.readObject(); }
        catch (Exception e)
        { throw new IOException("Couldn't read object stream"); }
        return v;
    }

/**
* Uncompress a Stream using the default header flag (true).
* 
* @param in DataInputStream to uncompress.
* @see unCompressStream(DataInputStream in, boolean nowrap)
* @return DataInputStream
* @throws <code>IOException</code>
*/
    public static DataInputStream unCompressStream( DataInputStream in ) throws IOException
    { return unCompressStream(in,true); }

/**
* 
* @param s
* @see unCompressStream( DataInputStream in )
* @return DataInputStream uncompressed.
* @throws <code>IOException</code>
*/
    public static DataInputStream unCompressSocket( Socket s ) throws IOException
    { 
        DataInputStream dis = new DataInputStream(s.getInputStream());
        return unCompressStream(dis);
    }

    public static DataInputStream unCompressSecureSocket( SSLSocket ss ) throws IOException
    {
        DataInputStream dis = new DataInputStream(ss.getInputStream());
        return unCompressStream(dis);
    }

    public static byte[] compressBytes( byte[] bytes, int level, int strategy, boolean nowrap ) throws IOException
    {
        // The whole input is supplied and finish is called before the loop, so deflate keeps
        // producing output until finished reports the end of the stream.
        Deflater def = new Deflater(level,nowrap);
        def.setStrategy(strategy);
        def.setInput(bytes);
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        byte[] b = new byte[BUFFER_SIZE];
        while (!def.finished()) {
            int i = def.deflate(b);
            out.write(b,0,i);
        }
        return out.toByteArray();
    }

    /**
     * The caller owns this Deflater. finish is not called here, so deflate returns 0 once it needs
     * more input, and any bytes it still buffers stay inside it for later calls on the same
     * Deflater.
     */
    public static byte[] compressBytes( Deflater def, byte bytes[] ) throws IOException
    {
        def.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        byte[] b = new byte[BUFFER_SIZE];
        int i;
        while ((i = def.deflate(b)) > 0) {
            out.write(b,0,i);
        }
        return out.toByteArray();
    }

    public static byte[] unCompressBytes( byte[] bytes, boolean nowrap ) throws IOException, DataFormatException
    {
        Inflater inf = new Inflater(nowrap);
        inf.setInput(bytes);
        inf.needsDictionary();
        // roughly 20 MB output buffer
        byte[] b = new byte[21474836];
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        int i;
        // inflate returns 0, ending the loop, when the input is used up, the stream ends, or a
        // preset dictionary is needed; corrupt data throws DataFormatException.
        while ((i = inf.inflate(b)) > 0) {
            out.write(b,0,i);
        }
        return out.toByteArray();
    }

    /**
     * The Inflater's state carries over between calls, so chunks of one compressed stream can be
     * fed in order.
     */
    public static byte[] unCompressBytes( Inflater inf, byte bytes[] ) throws IOException, DataFormatException
    { 
        inf.setInput(bytes);
        byte[] b = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        int i;
        while ((i = inf.inflate(b)) > 0) {
            out.write(b,0,i);
        }
        return out.toByteArray();
    }

/**
* Use an ObjectOutputStream to serialize an object as a stream of bytes.
*
* @param o
* @return byte[] bytes, or null if serialization fails.
*/
    public static byte[] serializeObject( Object o ){
        try {
             ByteArrayOutputStream bar = new ByteArrayOutputStream(BUFFER_SIZE*8);
             ObjectOutputStream obj = new ObjectOutputStream(bar);
             obj.writeObject(o);
             byte[] serial = bar.toByteArray();
             bar.close();
             return serial;
        } catch (IOException ioe){
            // An object that cannot be serialized raises NotSerializableException, which is an
            // IOException, so it ends up here and yields null.
            return null;
        }
    }

    /**
     * A null array, an unknown class or any read failure all return null, which cannot be told
     * apart from a serialized null.
     */
    public static Object unSerializeObject( byte[] bytes ){
        if (bytes != null){
            try {
                 ByteArrayInputStream bar = new ByteArrayInputStream(bytes);
                 ObjectInputStream obj = new ObjectInputStream(bar);
                 Object o = obj.readObject();
                 return o;
            } catch (ClassNotFoundException cnfe) {
                return null;
            } catch (IOException ioe){
                return null;
            }
        }
        return null;
    }

/**
* Serialize an object and gzip the resulting bytes.
*/
    public static byte[] zipObject( Object obj ){
        byte[] serial = serializeObject(obj);
        if (serial == null) {
            return null;
        }
        try { 
            ByteArrayOutputStream bar = new ByteArrayOutputStream(serial.length+BUFFER_SIZE);
            GZIPOutputStream zip = new GZIPOutputStream(bar);
            zip.write(serial);
            // finish writes the gzip trailer, so the bytes are complete before toByteArray is
            // called.
            zip.finish();
            byte[] zipedBytes = bar.toByteArray();
            bar.close();
            return zipedBytes;
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Reverses zipObject by gunzipping and then deserializing; null input, a bad gzip header,
     * corrupt data or an unknown class all give null.
     */
    public static Object unZipObject( byte[] bytes ){
        if (bytes != null){
            try {
                ByteArrayInputStream bar = new ByteArrayInputStream(bytes);
                GZIPInputStream zip = new GZIPInputStream(bar);
                ObjectInputStream obj = new ObjectInputStream(zip);
                Object o = obj.readObject();
                obj.close();
                return o;
            } catch (ClassNotFoundException cnfe) {
                return null;
            } catch (IOException ioe){
                return null;
            }
        }
        return null;
    }
}
