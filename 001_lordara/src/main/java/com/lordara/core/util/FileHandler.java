package com.lordara.core.util;

import com.lordara.core.INISAFECore;
import com.lordara.core.exception.INICoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static readFile and writeFile log failures and rethrow them as INICoreException, while the
 * instance methods log and then continue; instance methods take a path argument or use the path
 * field.
 */
public class FileHandler {
    public String   path;
	
    /**
     * Creates a new file handler obj.
     */
    public FileHandler() {}


    /**
     * 기본 패쓰를 이용하는 Contructor
     *
     * @param path 원본 파일 패쓰
     */
    public FileHandler(String path) { this.path = path; }

    /**
     * 파일 읽기.
     *
     * @param path 원본 파일 패쓰(유니크)
     * @return byte[]
     * @throws INICoreException the INI core exception
     */
    public static byte[] readFile(String path) throws INICoreException {
        byte[]          data = null;
        File            file;
        FileInputStream fis = null;

        try {
            file = new File(path);

            // Checking existence and readability first sends a missing or unreadable file through
            // the FileNotFoundException branch below, so callers receive it as an
            // INICoreException.
            if (!(file.exists() && file.canRead())) {
                INISAFECore.CoreLogger(1, "[" + path + "] 이 존재하지 않거나 읽을 수 없습니다.");
                throw new FileNotFoundException("[" + path
                                                + "] 이 존재하지 않거나 읽을 수 없습니다.");
            }

            fis = new FileInputStream(file);

            int length = fis.available();

            // int 형 범위 보정
            if (length > Integer.MAX_VALUE || length < Integer.MIN_VALUE) throw new INICoreException();

            // 동적으로 메모리 할당
            data = new byte[length];
            fis.read(data);
        } catch (FileNotFoundException fe) {
            INISAFECore.CoreLogger(1,
                             "파일을 찾을 수 없습니다( 파일경로: " + path + ")");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, fe);
            throw new INICoreException("FileNotFoundException : " + fe.toString());
        } catch (IOException ie) {
            INISAFECore.CoreLogger(1, "파일을 여는 중에 에러가 발생했습니다.");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, ie);
            throw new INICoreException("IOException : " + ie.toString());
        } finally {
            // fis stays null when the existence check throws, so close runs only on a stream that
            // was opened. Close failures are ignored so they never replace the exception already
            // in flight.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {}
            }
        }

        return data;
    }

    /**
     * 파일 쓰기.
     *
     * @param path 경로
     * @param data 데이터
     * @throws INICoreException the INI core exception
     */
    public static void writeFile(String path, byte[] data) throws INICoreException {
        FileOutputStream fos = null;

        try {
            // Opening creates the file or truncates an existing one; FileNotFoundException is an
            // IOException, so open failures reach the same catch.
            fos = new FileOutputStream(path);
            fos.write(data);
        } catch (IOException ie) {
            INISAFECore.CoreLogger(1, "파일을 여는 중에 에러가 발생했습니다.");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, ie);
            throw new INICoreException("IOException : " + ie.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * byte차원의 전 파일을 읽는다.
     * 
     * @param filename 파일명
     * @return byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public byte[] readAll(String filename)
            throws IOException {
        byte       buf[] = new byte[1024];
        int        len;
        byte       msg[] = null;

        File file = new File(filename);

        // This is opened outside the try, so a missing file reaches the caller as an IOException
        // instead of being logged.
        FileInputStream is = new FileInputStream(file);

        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // Only the len bytes each read returns are copied, never the whole 1024-byte buffer; a
            // 2500-byte file needs at least three reads.
            while ((len = bis.read(buf, 0, buf.length)) != - 1) {
                baos.write(buf, 0, len);
            }

            baos.flush();
            msg = baos.toByteArray();

            if (msg == null) throw new Exception();
        } catch (Exception e) {
            INISAFECore.CoreLogger(1,
                             "파일을 읽는 중 오류가 발생했습니다. file=[" + filename + "]");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);

        } finally {
            // Each close has its own try so one failure does not skip the remaining closes.
            try {
                bis.close();
            } catch (Exception e) {}

            try {
                is.close();
            } catch (Exception e) {}

            try {
                baos.close();
            } catch (Exception e) {}
        }

        return msg;
    }

    /**
     * byte차원의 전 파일을 읽는다.
     * 
     * @return byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public byte[] readAll()
            throws IOException {
        // Uses the path field; with no path set, new File(null) throws NullPointerException.
        return readAll(this.path);
    }


    /**
     * byte자원의 전파일을 쓴다.
     * 
     * @param filename 파일명
     * @param src 원본 데이터
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void write(String filename, byte src[])
               throws IOException {
        File file = new File(filename);

        // Open failures propagate to the caller; failures while writing are only logged.
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        try {
            bos.write(src);
            fos.flush();
            bos.flush();
        } catch (Exception e) {
            INISAFECore.CoreLogger(1,
                             "파일에 write 중 오류가 발생했습니다. file=[" + filename + "]");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
        } finally {
            try {
                // Closing the buffered stream first writes out any bytes it still holds before fos
                // is closed.
                bos.close();
            } catch (Exception e) {}

            try {
                fos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * 파일의 이름을 바꾼다.
     * 
     * @param origfile 원본 파일명
     * @param destfile 대상 파일명
     */
    public void renameFile(String origfile, String destfile) {
        File orig = new File(origfile);
        File dest = new File(destfile);

        renameFile(orig, dest);
    }

    /**
     * 파일의 이름을 바꾼다.
     * 
     * @param orig 원본 파일
     * @param dest 대상 파일
     */
    public void renameFile(File orig, File dest) {
        orig.renameTo(dest);
    }

    /**
     * 파일을 복사한다. NIO를 사용하지 않는 minimum 베이스...
     * 
     * @param src_file_info src 파일명
     * @param dst_file_info dst 파일명
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void doCopy(File src_file_info, File dst_file_info)
                throws IOException {
        byte          buf[] = new byte[1024];
        FileInputStream in = null;
        FileOutputStream fos = null;
        FileOutputStream fp;
        FileInputStream fip;
        BufferedInputStream ins = null;
        BufferedOutputStream outs = null;
        int           len;

        // Every failure here, including a missing source, is logged and swallowed, so doCopy
        // returns normally. The destination is created or truncated as soon as it is opened.
        try {
            fip = new FileInputStream(src_file_info);
            in = fip;

            ins = new BufferedInputStream(in);
            fp = new FileOutputStream(dst_file_info);
            fos = fp;

            outs = new BufferedOutputStream(fos);

            while ((len = ins.read(buf, 0, buf.length)) != - 1) {
                outs.write(buf, 0, len);
            }

            outs.flush();
            fos.flush();
        } catch (Exception e) {
            INISAFECore.CoreLogger(1, "파일에 copy 중 오류가 발생했습니다.");
            LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
        } finally {
            // Each stream may be null if an earlier open failed; the buffered wrappers are closed
            // before the streams under them.
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {}
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }

            if (outs != null) {
                try {
                    outs.close();
                } catch (Exception e) {}
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }

        return;
    }
}
