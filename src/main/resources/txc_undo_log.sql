-- Undo-log table of the AT mode: create it in every database an application wraps with TxcDataSource.
-- id is the branch id (RT journal rows use a negative id); rollback_info holds the JSON undo images.
CREATE TABLE IF NOT EXISTS txc_undo_log (
    id BIGINT NOT NULL,
    xid VARCHAR(128) NOT NULL,
    branch_id BIGINT NOT NULL,
    rollback_info LONGBLOB NOT NULL,
    gmt_create DATETIME NOT NULL,
    gmt_modified DATETIME NOT NULL,
    status INT NOT NULL,
    server VARCHAR(64) NOT NULL,
    PRIMARY KEY (id)
);
