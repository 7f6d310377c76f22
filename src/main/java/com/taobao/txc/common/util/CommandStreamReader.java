/*
 * Runs an external command and gives access to its standard output and error streams. execute
 * first tears down any earlier process and starts the new one, then workInner takes both streams
 * and may hand one to a background thread that reads and discards it so it never fills up.
 * readContent polls one of the remaining streams until it ends or a timer-driven timeout passes,
 * and destroy closes both streams and the process.
 */
package com.taobao.txc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 可以直接代替Process来用，在destroy时完成对输入输出流的关闭 方便对外部程序输入输出流的操作
 */
public class CommandStreamReader {

    private InputStream istream;
    private InputStream estream;
    private Process process;

    /**
     * INPUT_STREAM selects the process's standard output, as returned by getInputStream;
     * ERROR_STREAM selects its standard error.
     */
    public static enum StreamType {
        INPUT_STREAM, ERROR_STREAM
        }

    private static long DEFAULT_TIMEOUT = 5000L;

    /**
     * 执行外部指令
     * 
     * @param command
     * @param consume
     * @throws IOException
     */
    public void execute(String[] command, StreamType consume) throws IOException {
        if (this.process != null) this.destroy();
        // The array form passes each element as a separate argument; the string form below splits
        // the command at whitespace.
        this.process = Runtime.getRuntime().exec(command);
        workInner(consume);
    }

    /**
     * 执行外部指令
     * 
     * @param command
     * @param consume
     * @throws IOException
     */
    public void execute(String command, StreamType consume) throws IOException {
        if (this.process != null) this.destroy();
        this.process = Runtime.getRuntime().exec(command);
        workInner(consume);
    }

    /**
     * @param consume
     * @throws IOException
     */
    private void workInner(StreamType consume) throws IOException {
        istream = this.process.getInputStream();
        estream = this.process.getErrorStream();
        /**
         * 开启一个线程不停的读取指令需要的输出流 经验表明，经过这一步，即使外部程序使用system.out.println记录文本，
         * 输出流也不会堵塞了
         */
        if (consume != null) {
            final InputStream stream;
            if (consume == StreamType.INPUT_STREAM) {
                stream = istream;
                // Clearing the field hands the stream to the drain thread: readContent then
                // returns null for it and destroy does not close it.
                istream = null;
            } else {
                stream = estream;
                estream = null;
            }
            if (stream != null) {
                Thread consumeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
                        try {
                            // Lines are read and thrown away until end of stream; an IOException
                            // ends the thread without notice.
                            while ((bufferedReader.readLine()) != null) {
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                });
                consumeThread.start();
            }
        }
    }

    /**
     * 该方法用于读取命令的内容，使用了DEFAULT_TIMEOUT作为超时
     * 
     * @param source
     * @return
     * @throws Exception
     */
    public String readContent(StreamType source) throws Exception {
        return this.readContent(source, DEFAULT_TIMEOUT);
    }

    /**
     * 该方法用于读取命令的内容。 为了有一个模糊的识别机制，该程序使用了Timer的方式，作了超时判断
     * 
     * @param source 读取的流
     * @param timeout 毫秒
     * @return
     * @throws Exception
     */
    public String readContent(StreamType source, long timeout) throws Exception {
        if (source == null) return null;
        final InputStream stream;
        if (source == StreamType.INPUT_STREAM) {
            stream = istream;
        } else {
            stream = estream;
        }
        // A null field means no process has run, the stream went to the drain thread, or destroy
        // already closed it.
        if (stream == null) {
            return null;
        }
        // An AtomicBoolean gives the anonymous TimerTask a flag it can set that the reading
        // thread is sure to see; captured locals must be final.
        final AtomicBoolean isStopped = new AtomicBoolean(false);
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's thread once the deadline has passed.
                timer.cancel(); // 定时器停了， 不再执行
                isStopped.set(true);
            }
        }, timeout);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // The loop runs while a line is buffered, or while time remains and nothing has
            // arrived; once the timer fires it stops as soon as no data is ready.
            while ((!isStopped.get() && stream.available() == 0) || bufferedReader.ready()) {
                if (bufferedReader.ready()) {
                    stringBuilder.append(bufferedReader.readLine()).append("\n");
                } else {
                    if (stream.markSupported()) {
                        // Reads one byte ahead to detect end of stream, then reset puts it back;
                        // streams without mark support skip this check.
                        stream.mark(1);
                        if (stream.read() == -1) break;
                        stream.reset();
                    }
                    // Polling once a second makes the timeout coarse: with the default 5000 ms, an
                    // idle stream is checked about five times before the loop ends.
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Cancels the timer on every exit so its thread does not outlive the call.
            timer.cancel();
        }
        return stringBuilder.toString();
    }

    /**
     * 关闭进程所占用的所有资源，主要包括两个输出流，和本身的process
     */
    public void destroy() {
        if (istream != null) {
            try {
                istream.close();
            } catch (IOException e) {
                // nothing
            }
            // Fields are nulled after closing, so a repeated destroy, or the one done by the next
            // execute, skips them.
            istream = null;
        }
        if (estream != null) {
            try {
                estream.close();
            } catch (IOException e) {
                // nothing
            }
            estream = null;
        }
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public static void main(String[] args) {
        String command = "ping -t www.baidu.com";
        String result;
        CommandStreamReader commandStreamReader = new CommandStreamReader();
        try {
            // The first run drains standard error in the background and reads standard output with
            // the default timeout; the second drains nothing and waits up to 10000 ms.
            commandStreamReader.execute(command, StreamType.ERROR_STREAM);
            result = commandStreamReader.readContent(StreamType.INPUT_STREAM);
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            commandStreamReader.destroy();
        }
        CommandStreamReader secondReader = new CommandStreamReader();
        try {
            secondReader.execute(command, null);
            result = secondReader.readContent(StreamType.INPUT_STREAM, 10000L);
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            secondReader.destroy();
        }
    }
}
