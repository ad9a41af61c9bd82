-- Passwords: md5(salt + password), then md5 twice more, in hex; salts in Base64.
-- alice / alice123 (salt "alice-salt-0001"): role admin with permission report:read
-- bob / bob123 (salt "bob-salt-0002"): no role, no permission
insert into users (id, username, password, password_salt) values (1, 'alice', '6a8de19e4d967ba338d9609e5bcc9a42', 'YWxpY2Utc2FsdC0wMDAx');
insert into users (id, username, password, password_salt) values (2, 'bob', '26e61674252cb037d9344ddd2cffd47f', 'Ym9iLXNhbHQtMDAwMg==');
insert into user_roles (username, role_name) values ('alice', 'admin');
insert into roles_permissions (role_name, permission) values ('admin', 'report:read');
