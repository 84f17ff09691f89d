/*
 * Collects every byte written to it in an in-memory buffer instead of a network stream, so a
 * caller can check its size, take a copy, decode it as text, discard it with reset, or later copy
 * it to a real output stream. Nothing leaves the buffer until writeTo is called. Each print and
 * println overload inherited from ServletOutputStream is overridden to throw IOException, so only
 * raw bytes from the write methods reach the buffer.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

/**
 * Servlet output stream that buffers everything written to it in
 * memory, so the buffered output can be reset or copied elsewhere.
 **/
public class WebdavServletOutputStream extends ServletOutputStream
{

    /**
     * Starts with room for 1024 bytes and grows as needed; holds everything written since
     * construction or the last reset.
     */
    private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream(1024);



    public WebdavServletOutputStream()
        throws IOException {
    }



    /**
     * Keeps only the low 8 bits of p_in, as OutputStream requires, so 0x141 is stored as 0x41.
     */
    public void write(int p_in)
    {
        m_bytes.write(p_in);
    }



    /**
     * OutputStream's whole-array write(byte[]) also lands here, with offset 0 and the array's full
     * length.
     */
    public void write(byte[] p_b, int p_off, int p_len)
    {
        m_bytes.write(p_b, p_off, p_len);
    }



    /**
     * Empties the buffer, so the next write starts again at size zero.
     */
    public void reset()
    {
        m_bytes.reset();
    }

    public int size() {
        return m_bytes.size();
    }

    /**
     * Returns a fresh copy, so later writes or a reset do not change an array already handed out.
     */
    public byte[] toByteArray()
    {
        return m_bytes.toByteArray();
    }



    /**
     * An unknown charset name throws UnsupportedEncodingException instead of falling back to a
     * default.
     */
    public String toString(String p_encoding)
        throws UnsupportedEncodingException {
        return m_bytes.toString(p_encoding);
    }



    /**
     * Copies the buffered bytes without clearing them, so calling this twice sends the output
     * twice unless reset runs in between.
     */
    public void writeTo(OutputStream p_out)
        throws IOException {
        m_bytes.writeTo(p_out);
    }



    /**
     * Throws before anything is buffered, so text must be encoded by a writer and reach this
     * stream through write.
     */
    public void print(boolean p_b)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(char p_c)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(double p_d)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(float p_f)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(int p_i)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(long p_l)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void print(String p_s)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println()
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(boolean p_b)
        throws IOException {
        throw new IOException("Can't USE print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(char p_c)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(double p_d)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(float p_f)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(int p_i)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(long p_l)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }



    public void println(String p_s)
        throws IOException {
        throw new IOException("Can't use print() or println() on "+ "ServletOutputStream, getPrintWriter() should be used instead.");
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/servlet/WebdavServletOutputStream.java,v 42.0 2003/12/05 01:58:38 devuser2 Exp $");
}
