-- Stand-in for the platform's host tables used by the sync service (run once per account database)
CREATE TABLE IF NOT EXISTS t_dts_datasyncconfig (
    fid BIGINT PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbusinesstype VARCHAR(50),
    fdestinationtype VARCHAR(50),
    fregion VARCHAR(100),
    fmappingrule VARCHAR(1000),
    fentityfields VARCHAR(4000),
    fdynentityfields VARCHAR(4000),
    fenable CHAR(1),
    fstatus VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_meta_entity (
    fnumber VARCHAR(100) PRIMARY KEY,
    fname VARCHAR(200),
    ftablename VARCHAR(100),
    fpkcolumn VARCHAR(100),
    fappid VARCHAR(50),
    fmainentity VARCHAR(100),
    fignorecase CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_dts_tableconfig (
    fentitynumber VARCHAR(100),
    ftablename VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_dts_tableconfigentry (
    fentitynumber VARCHAR(100),
    ftablename VARCHAR(100)
);
