-- the tables of the audit trail (AuditStore): the records of all chains and the head of each chain

create table SELVANIX_AUDIT_EVENT (
    ID_ VARCHAR2(64) not null,
    CHAIN_ID_ VARCHAR2(255) not null,
    SEQ_ NUMBER(19,0) not null,
    TIME_ NUMBER(19,0) not null,
    TYPE_ VARCHAR2(32) not null,
    ACTION_ NVARCHAR2(64),
    ACTOR_ NVARCHAR2(255),
    ENGINE_ NVARCHAR2(255),
    TENANT_ID_ NVARCHAR2(64),
    PROC_DEF_KEY_ NVARCHAR2(255),
    PROC_DEF_ID_ NVARCHAR2(64),
    PROC_INST_ID_ NVARCHAR2(64),
    BUSINESS_KEY_ NVARCHAR2(255),
    ENTITY_TYPE_ NVARCHAR2(64),
    ENTITY_ID_ NVARCHAR2(64),
    ENTITY_NAME_ NVARCHAR2(255),
    DETAILS_ NCLOB,
    PREV_HASH_ VARCHAR2(64) not null,
    HASH_ VARCHAR2(64) not null,
    primary key (ID_),
    constraint SELVANIX_UQ_AUDIT_CHAIN_SEQ unique (CHAIN_ID_, SEQ_)
);

-- the primary key makes a concurrent creation of the same head fail
create table SELVANIX_AUDIT_HEAD (
    CHAIN_ID_ VARCHAR2(255) not null,
    SEQ_ NUMBER(19,0) not null,
    HASH_ VARCHAR2(64) not null,
    TIME_ NUMBER(19,0) not null,
    primary key (CHAIN_ID_)
);
