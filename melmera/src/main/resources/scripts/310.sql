-- Melmera archive update to version 310 (run by Update310 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(310);
