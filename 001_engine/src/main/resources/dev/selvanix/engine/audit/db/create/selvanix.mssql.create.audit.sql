-- the tables of the audit trail (AuditStore): the records of all chains and the head of each chain

create table SELVANIX_AUDIT_EVENT (
    ID_ nvarchar(64) not null,
    CHAIN_ID_ nvarchar(255) not null,
    SEQ_ bigint not null,
    TIME_ bigint not null,
    TYPE_ nvarchar(32) not null,
    ACTION_ nvarchar(64),
    ACTOR_ nvarchar(255),
    ENGINE_ nvarchar(255),
    TENANT_ID_ nvarchar(64),
    PROC_DEF_KEY_ nvarchar(255),
    PROC_DEF_ID_ nvarchar(64),
    PROC_INST_ID_ nvarchar(64),
    BUSINESS_KEY_ nvarchar(255),
    ENTITY_TYPE_ nvarchar(64),
    ENTITY_ID_ nvarchar(64),
    ENTITY_NAME_ nvarchar(255),
    DETAILS_ nvarchar(max),
    PREV_HASH_ nvarchar(64) not null,
    HASH_ nvarchar(64) not null,
    primary key (ID_),
    constraint SELVANIX_UQ_AUDIT_CHAIN_SEQ unique (CHAIN_ID_, SEQ_)
);

-- the primary key makes a concurrent creation of the same head fail
create table SELVANIX_AUDIT_HEAD (
    CHAIN_ID_ nvarchar(255) not null,
    SEQ_ bigint not null,
    HASH_ nvarchar(64) not null,
    TIME_ bigint not null,
    primary key (CHAIN_ID_)
);
