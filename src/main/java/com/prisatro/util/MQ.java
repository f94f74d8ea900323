/*
 * A JNI wrapper over POSIX-style message queue calls. The constructor asks native code for the
 * platform's open flags and errno codes and stores them in public fields, so callers pass and
 * compare the native numbers.
 */
package com.prisatro.util;

// JNI interface to MQ library

public class MQ
{
    /**
     * This is an inner, non-static class, so an instance needs an enclosing MQ, as in mq.new
     * mq_attr_struct(); mq_getattr fills its fields.
     */
    public class mq_attr_struct {
	public long mq_flags = 0;
	public long mq_maxmsg = 0;
	public long mq_msgsize = 0;
	public long mq_curmsgs = 0;
    };

    public int O_RDONLY, O_WRONLY, O_RDWR, O_CREAT, O_EXCL, O_NONBLOCK;

    public int EAGAIN, EXIST, ENOENT, EACCES;

    public int errno = 0;

    public native void get_cSymbols(int[] symbols);

    // Order here must match get_cSymbols() order.
    public MQ()
    {
	errno = 0;
	// Nine slots are read in this order: the six open flags, then EAGAIN, ENOENT, EACCES.
	int[] symbols = new int[9];
	get_cSymbols(symbols);
	int i = 0;
	O_RDONLY = symbols[i++];
	O_WRONLY = symbols[i++];
	O_RDWR   = symbols[i++];
	O_CREAT  = symbols[i++];
	O_EXCL   = symbols[i++];
	O_NONBLOCK = symbols[i++];
	EAGAIN = symbols[i++];
	ENOENT = symbols[i++];
	EACCES = symbols[i++];
    }

    public native int mq_open(java.lang.String name, int flags);

    public native int mq_close(int mqd);

    public native int mq_receive(int mqd, byte[] buffer);

    public native int mq_getattr(int mqd, mq_attr_struct attr);
    public native int mq_unlink(java.lang.String name);
}
