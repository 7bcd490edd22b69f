/*
 * Stand-in for the host platform's Hessian serialization: Hessian 2 inside gzip.
 */
package kd.bos.mservice.common.serialization.support.nativehessian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

public class NativeHessianSerialization {

    public static byte[] gzipSerialize(Object data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            Hessian2Output output = new Hessian2Output(gzip);
            output.writeObject(data);
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static Object gzipDeserialize(byte[] data) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new Hessian2Input(gzip).readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
