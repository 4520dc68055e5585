/*
 * Serves single bytes from an internal array that is refilled by one bulk read of the wrapped
 * stream whenever it runs out. available adds the unread buffered bytes to what the wrapped stream
 * reports, close closes the wrapped stream, and skip returns 0 without consuming anything.
 */
package com.ixrilia.zc;

import java.io.IOException;
import java.io.InputStream;

final class BufferedInputStream
  extends InputStream
{

  public static final int DEFAULT_BUFFER_SIZE = 500;

  private InputStream in;

  private byte[] buffer;

  private int nextByteIdx;

  private int numBytes;

  BufferedInputStream(final InputStream in, final int bufSize)
  {
    super();

    if (in == null) {
      throw new NullPointerException();
    }

    if (bufSize <= 0) {
      throw new IllegalArgumentException();
    }

    nextByteIdx = 0;
    numBytes = 0;

    this.in = in;
    buffer = new byte[ bufSize];
  }

  BufferedInputStream(final InputStream in)
  {
    this( in, DEFAULT_BUFFER_SIZE);
  }

  @Override
  public int read() throws IOException
  {
    // A refill only happens once all buffered bytes are used. numBytes keeps the count actually
    // read, which can be less than the buffer size.
    if ( nextByteIdx >= numBytes) {
      final int ret = in.read( buffer);
      if ( ret == -1) {
        return -1;
      }
      nextByteIdx = 0;
      numBytes = ret;
    }
    // Masking returns 0 to 255, so a 0xFF byte is not mistaken for -1.
    return buffer[ nextByteIdx++] & 0xff;
  }

  @Override
  public int available() throws IOException
  {
    return (numBytes - nextByteIdx) + in.available();
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }

  @Override
  public long skip(long n) throws IOException
  {
    return 0;
  }

}
