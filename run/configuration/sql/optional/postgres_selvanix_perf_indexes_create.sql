-- Optional performance indexes of the Selvanix platform (postgres), as the performance advisor
-- recommends them (SELVANIX-PERF-001). They are additive; postgres_selvanix_perf_indexes_drop.sql removes them.
-- The table names carry no prefix: add the engine's databaseTablePrefix if it has one.

create index SELVANIX_IDX_JOB_DUEDATE on ACT_RU_JOB(DUEDATE_ NULLS FIRST) where RETRIES_ > 0 and SUSPENSION_STATE_ = 1;
create index SELVANIX_IDX_TASK_DUE on ACT_RU_TASK(DUE_DATE_);
create index SELVANIX_IDX_TASK_ASSIGNEE_DUE on ACT_RU_TASK(ASSIGNEE_,DUE_DATE_);
create index SELVANIX_IDX_ID_INFO_USER on ACT_ID_INFO(USER_ID_,KEY_);
