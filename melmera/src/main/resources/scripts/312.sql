-- Melmera archive update to version 312 (run by Update312 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(312);
