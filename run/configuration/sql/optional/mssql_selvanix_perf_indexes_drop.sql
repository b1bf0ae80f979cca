-- Removes the optional performance indexes of the Selvanix platform (mssql) that
-- mssql_selvanix_perf_indexes_create.sql creates.

drop index ACT_RU_JOB.SELVANIX_IDX_JOB_DUEDATE;
drop index ACT_RU_TASK.SELVANIX_IDX_TASK_DUE;
drop index ACT_RU_TASK.SELVANIX_IDX_TASK_ASSIGNEE_DUE;
drop index ACT_ID_INFO.SELVANIX_IDX_ID_INFO_USER;
