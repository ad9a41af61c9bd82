create table users (
    id bigint primary key,
    username varchar(64) not null unique,
    password varchar(64) not null,
    password_salt varchar(64) not null
);

create table user_roles (
    username varchar(64) not null,
    role_name varchar(64) not null
);

create table roles_permissions (
    role_name varchar(64) not null,
    permission varchar(128) not null
);
