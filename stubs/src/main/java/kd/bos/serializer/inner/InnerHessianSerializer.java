// Stand-in for the platform's inner serializer: Hessian 2 encoding of messages.
package kd.bos.serializer.inner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

public class InnerHessianSerializer {

    public static byte[] serializeMessage(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bos);
        try {
            out.writeObject(obj);
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    public static Object deserializeMessage(byte[] bytes) {
        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bytes));
        try {
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
