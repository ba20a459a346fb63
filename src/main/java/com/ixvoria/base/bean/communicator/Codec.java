package com.ixvoria.base.bean.communicator;

import io.netty.buffer.ByteBuf;

/**
 * Both methods take and return a ByteBuf so calls can be chained on one buffer.
 */
public interface Codec {

    public ByteBuf encode(ByteBuf buffer) throws Exception;

    public ByteBuf decode(ByteBuf buffer) throws Exception;

}
