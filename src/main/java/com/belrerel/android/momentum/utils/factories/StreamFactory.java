/*
 * Creates buffered file streams, zip readers and MD5 digests. MonitoredInputStream wraps another
 * stream and counts the bytes each read overload returns. createMonitoredFileInputStream chains a
 * file stream, a buffer of the given size and the counting wrapper.
 */
package com.belrerel.android.momentum.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
  public static class MonitoredInputStream extends InputStream {
    private int _bytesRead = 0;
    private final InputStream _inputStream;

    public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException {
      _inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
      int b = _inputStream.read();
      // A result of -1 marks end of stream and adds nothing; e.g. reading a 10-byte file with
      // read(buf, 0, 8) returns 8, then 2, then -1, so the count ends at 10.
      if (b != -1) {
        _bytesRead++;
      }
      return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
      // Delegates straight to the wrapped stream rather than to this class's three-argument read,
      // which keeps each byte counted once.
      int readBytes = _inputStream.read(b);
      if (readBytes != -1) {
        _bytesRead += readBytes;
      }
      return readBytes;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int readBytes = _inputStream.read(b, off, len);
      if (readBytes != -1) {
        _bytesRead += readBytes;
      }
      return readBytes;
    }

    @Override
    public void close() throws IOException {
      // Closing the wrapper closes the wrapped stream, and through it the file.
      _inputStream.close();
      super.close();
    }
  }

  @Inject
  public StreamFactory() {
  }

  public InputStream createFileInputStream(File file) throws FileNotFoundException {
    return new BufferedInputStream(new FileInputStream(file));
  }

  public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
    return new BufferedInputStream(new FileInputStream(file), bufferSize);
  }

  public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
    // Counts bytes as they leave the buffer, so the total matches what the caller consumed, not
    // how far ahead the buffer has read the file.
    return new MonitoredInputStream(createFileInputStream(file, bufferSize));
  }

  public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
    return new BufferedOutputStream(new FileOutputStream(file, append));
  }

  public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
    return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
  }

  public ZipInputStream createZipInputStream(InputStream input) {
    return new ZipInputStream(input);
  }

  public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("MD5");
  }
}
