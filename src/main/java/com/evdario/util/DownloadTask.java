/*
 * Splits an HTTP download into byte-range blocks that DownloadThreads fetch in parallel. Each
 * thread writes at its own offset into one preallocated file. prepare must run before start. On a
 * fresh task it reads the content length, sizes the file, and builds and persists V2 block records
 * through BookDataStore; otherwise it reloads those records and sums their progress for a resume.
 * Each thread stores its block's progress after every read and reports to the Handler: what=1 for
 * bytes received, what=2 for an error. The state field (1 idle, 2 running, 3 paused) is shared
 * with the threads, which stop after their current chunk once pause sets it to 3.
 */
package com.evdario.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evdario.bean.V2;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

    private int fileSize;
    private List<V2> blocks;
    private int threadCount;
    private Handler handler;
    private String url;
    /**
     * 1 = idle or reset, 2 = started, 3 = pause requested; worker threads read it between chunks.
     */
    private int state = 1;
    private String filePath;

    private Context context;

    private int taskId;

    public DownloadTask(int taskId, String url, String filePath, int threadCount, Context ctx, Handler handler) {
        this.taskId = taskId;
        this.url = url;
        this.filePath = filePath;
        this.threadCount = threadCount;
        this.handler = handler;
        this.context = ctx;

    }

    public boolean isStarted() {
        return state == 2;
    }

    /**
     * Returns DownloadResult(total, downloaded, task id); the total is -1 when the length cannot
     * be read or the file cannot be sized.
     */
    public DownloadResult prepare() {
        DownloadResult result;
        if (isFresh(this.taskId)) {
            if (!allocateFile()) {
                result = new DownloadResult(-1, 0, this.taskId + "");
            } else {
                // Integer division. For example, 1000 bytes over 3 threads gives step 333 and
                // blocks 0–332 and 333–665, with the last block, 666–999, taking the remainder.
                int step = this.fileSize / this.threadCount;
                this.blocks = new ArrayList<V2>();

                for(int i = 0;i < this.threadCount - 1; i ++) {
                    V2 block = new V2(this.taskId, i, i * step, (i + 1) * step - 1, 0, this.url);
                    this.blocks.add(block);
                }
                V2 block = new V2(this.taskId, this.threadCount - 1, (this.threadCount - 1) * step, this.fileSize - 1, 0, this.url);
                this.blocks.add(block);

                // The blocks are stored before any thread runs, so a later prepare finds them and
                // resumes instead of starting over.
                BookDataStore.addDownloadBlocks(this.context, this.blocks);
                result = new DownloadResult(fileSize, 0, this.taskId + "");
            }
        } else {
            // Resume case. For example, blocks 0–332 with 100 bytes done and 333–665 with 333 done
            // give total 666 and downloaded 433.
            this.blocks = BookDataStore.getDownloadBlocks(this.context, this.taskId);
            int downloaded = 0;
            int total = 0;
            for(V2 block : this.blocks) {
                downloaded += block.getDownloaded();
                total = total + (block.getRangeEnd() - block.getRangeStart() + 1);
            }
            result = new DownloadResult(total, downloaded, this.taskId + "");
        }
        return result;
    }

    private boolean allocateFile() {
        boolean allocated = false;
        try {
            this.fileSize = NetworkUtils.getContentLength(this.url);
            // A negative length counts as failure; a zero length still creates an empty file.
            if (this.fileSize >= 0) {
                File file = new File(this.filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                // Preallocating lets each thread seek to its own block offset and write there.
                raf.setLength(this.fileSize);
                raf.close();
                allocated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allocated;
    }

    /**
     * A task is fresh when the store holds no blocks for its id.
     */
    private boolean isFresh(int taskId) {
        boolean exists = BookDataStore.hasDownloadBlocks(this.context, taskId);
        return !exists;

    }

    public class DownloadThread extends Thread {
        private int id;
        private int blockIdx;
        private int rangeStart;
        private int rangeEnd;
        private int downloaded;
        private String url;

        public DownloadThread(int id, int blockIdx, int rangeStart, int rangeEnd, int downloaded, String url) {
            this.id = id;
            this.blockIdx = blockIdx;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.downloaded = downloaded;
            this.url = url;
        }
        public void run() {
            HttpURLConnection httpConnection = null;
            RandomAccessFile raf = null;
            InputStream inputStream = null;
            // A block is complete once downloaded reaches its length (end − start + 1), so its
            // thread exits without connecting.
            if (this.downloaded > this.rangeEnd - this.rangeStart) {
                return; // 本段已下载完（续传时）
            }
            try {
                URL downloadUrl = new URL(this.url);
                httpConnection = (HttpURLConnection) downloadUrl.openConnection();
                httpConnection.setConnectTimeout(3000);
                httpConnection.setRequestMethod("GET");
                // Resumes mid-block. For example, block 333–665 with 100 bytes done requests
                // bytes=433-665, and the file is seeked to 433 as well.
                String requestRange = "bytes=" + (this.rangeStart + this.downloaded) +
                                      "-" + this.rangeEnd;
                httpConnection.setRequestProperty("Range", requestRange);

                raf = new RandomAccessFile(DownloadTask.this.filePath, "rw");
                raf.seek(this.rangeStart + this.downloaded);
                inputStream = httpConnection.getInputStream();
                byte[] readBuf = new byte[1024];
                while (true) {
                    int byteCount = inputStream.read(readBuf);
                    if (byteCount != -1) {
                        raf.write(readBuf, 0, byteCount);
                        // downloaded is the running total within this block, and that total (not
                        // the chunk size) is stored, so a restart resumes at the right offset.
                        this.downloaded += byteCount;
                        // 更新进度
                        BookDataStore.updateBlockProgress(DownloadTask.this.context, this.id, this.blockIdx, this.downloaded);
                        // arg1 carries only this chunk's byte count, so the handler must add
                        // chunks up to track overall progress.
                        Message m = Message.obtain();
                        m.what = 1;
                        m.obj = "" + this.id;
                        m.arg1 = byteCount;
                        DownloadTask.this.handler.sendMessage(m);
                        // Pause is checked only after a chunk is written, so a thread blocked in
                        // read stops only when that read returns.
                        if (DownloadTask.this.state == 3) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // 下载出错：通知界面暂停任务，再次开始时从已存的进度续传
                Message m = Message.obtain();
                m.what = 2;
                m.obj = "" + this.id;
                DownloadTask.this.handler.sendMessage(m);
            } finally {
                try {
                    inputStream.close();
                    raf.close();
                    httpConnection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Requires the blocks from prepare, and does nothing while already started. Every block gets
     * its own thread; already-finished blocks exit at once.
     */
    public void start() {
        if ((this.blocks != null) && (this.state != 2)) {
            this.state = 2;
            for (V2 block : this.blocks) {
                DownloadThread downloadThread = new DownloadThread(block.getId(), block.getIndex(), block.getRangeStart(), block.getRangeEnd(), block.getDownloaded(), block.getUrl());
                downloadThread.start();
            }
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Removing the stored blocks makes the next prepare for this id treat the task as fresh.
     */
    public void clearRecord(int taskId) {
        BookDataStore.deleteDownloadBlocks(this.context, taskId);
    }

    public void pause() {
        // Threads notice this after their current chunk; stored progress stays for the next
        // prepare/start.
        this.state = 3;
    }

    public void reset() {
        // Back to idle, so isStarted reports false.
        this.state = 1;
    }

}
