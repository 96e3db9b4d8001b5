/*
 * Queues SFTP log writes on a single background thread, so inserts, trims and clears run one at a
 * time in call order. Reads come straight from the DAO as LiveData.
 */
package app.data;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.SftpLog;

import dao.AppDao;

/**
 * The SFTP audit rows. Writes run in order on one background thread; the store keeps at most
 * MAX_ROWS rows, dropping the oldest.
 */
public class LogRepository {

    public static final int MAX_ROWS = 8000;

    private final AppDao dao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LogRepository(AppDao dao) {
        this.dao = dao;
    }

    public LiveData<List<SftpLog>> getLogs() {
        return dao.getLogs();
    }

    public void insert(SftpLog log) {
        executor.execute(() -> {
            dao.insertLog(log);
            // Trimming in the same task as each insert keeps the table at MAX_ROWS once every
            // write has finished.
            dao.trimLogs(MAX_ROWS);
        });
    }

    public void clear() {
        executor.execute(dao::clearLogs);
    }
}
