-- Removes the optional performance indexes of the Selvanix platform (postgres) that
-- postgres_selvanix_perf_indexes_create.sql creates.

drop index SELVANIX_IDX_JOB_DUEDATE;
drop index SELVANIX_IDX_TASK_DUE;
drop index SELVANIX_IDX_TASK_ASSIGNEE_DUE;
drop index SELVANIX_IDX_ID_INFO_USER;
