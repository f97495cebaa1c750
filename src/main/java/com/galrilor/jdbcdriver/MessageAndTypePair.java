package com.galrilor.jdbcdriver;

import org.apache.thrift.TBase;

/**
 * A tuple bundling the type with Thrift message contents.
 */
public class MessageAndTypePair {
    public final TBase message;
    public final int type;
    
    public MessageAndTypePair(TBase message, int type) {
        this.message = message;
        this.type = type;
    }
}
