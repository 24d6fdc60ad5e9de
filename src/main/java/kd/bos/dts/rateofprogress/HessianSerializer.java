/*
 * Thin static wrapper that turns objects into bytes and back by delegating to the platform's inner
 * Hessian serializer.
 */
package kd.bos.dts.rateofprogress;

import kd.bos.serializer.inner.InnerHessianSerializer;

public class HessianSerializer {

    public static byte[] serialize(final Object message){
        return InnerHessianSerializer.serializeMessage(message);
    }

    public static Object deserialize(final byte[] message) {
        return InnerHessianSerializer.deserializeMessage(message);
    }

}
