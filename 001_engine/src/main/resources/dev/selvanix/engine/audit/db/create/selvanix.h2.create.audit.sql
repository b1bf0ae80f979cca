-- the tables of the audit trail (AuditStore): the records of all chains and the head of each chain

create table SELVANIX_AUDIT_EVENT (
    ID_ varchar(64) not null,
    CHAIN_ID_ varchar(255) not null,
    SEQ_ bigint not null,
    TIME_ bigint not null,
    TYPE_ varchar(32) not null,
    ACTION_ varchar(64),
    ACTOR_ varchar(255),
    ENGINE_ varchar(255),
    TENANT_ID_ varchar(64),
    PROC_DEF_KEY_ varchar(255),
    PROC_DEF_ID_ varchar(64),
    PROC_INST_ID_ varchar(64),
    BUSINESS_KEY_ varchar(255),
    ENTITY_TYPE_ varchar(64),
    ENTITY_ID_ varchar(64),
    ENTITY_NAME_ varchar(255),
    DETAILS_ clob,
    PREV_HASH_ varchar(64) not null,
    HASH_ varchar(64) not null,
    primary key (ID_),
    constraint SELVANIX_UQ_AUDIT_CHAIN_SEQ unique (CHAIN_ID_, SEQ_)
);

-- the primary key makes a concurrent creation of the same head fail
create table SELVANIX_AUDIT_HEAD (
    CHAIN_ID_ varchar(255) not null,
    SEQ_ bigint not null,
    HASH_ varchar(64) not null,
    TIME_ bigint not null,
    primary key (CHAIN_ID_)
);
