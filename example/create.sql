-- One-time setup: the example's tables
create table item (id int primary key, name varchar(40), price decimal(8,2));
create table orders (id int primary key, item_id int, qty int);
