-- Removes the optional performance indexes of the Selvanix platform (mysql) that
-- mysql_selvanix_perf_indexes_create.sql creates.

drop index SELVANIX_IDX_JOB_DUEDATE on ACT_RU_JOB;
drop index SELVANIX_IDX_TASK_DUE on ACT_RU_TASK;
drop index SELVANIX_IDX_TASK_ASSIGNEE_DUE on ACT_RU_TASK;
drop index SELVANIX_IDX_ID_INFO_USER on ACT_ID_INFO;
