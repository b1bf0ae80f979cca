-- Optional performance indexes of the Selvanix platform (mssql), as the performance advisor
-- recommends them (SELVANIX-PERF-001). They are additive; mssql_selvanix_perf_indexes_drop.sql removes them.
-- The table names carry no prefix: add the engine's databaseTablePrefix if it has one.

create index SELVANIX_IDX_JOB_DUEDATE on ACT_RU_JOB(SUSPENSION_STATE_,DUEDATE_,RETRIES_);
create index SELVANIX_IDX_TASK_DUE on ACT_RU_TASK(DUE_DATE_);
create index SELVANIX_IDX_TASK_ASSIGNEE_DUE on ACT_RU_TASK(ASSIGNEE_,DUE_DATE_);
create index SELVANIX_IDX_ID_INFO_USER on ACT_ID_INFO(USER_ID_,KEY_);
