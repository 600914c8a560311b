-- Melmera archive update to version 308 (run by Update308 through RUNSCRIPT)
MERGE INTO DBVERSION(SCRIPTNR) VALUES(308);
