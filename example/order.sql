-- One order: look up the item, place the order, change it, read it back, then remove it.
-- The command's fields after the file name bind to the ? markers in order, across the statements.
select id, name, price from item where id = ?;
insert into orders (id, item_id, qty) values (?, ?, ?);
update orders set qty = qty + ? where id = ?;
select o.id, i.name, o.qty, o.qty * i.price from orders o join item i on i.id = o.item_id where o.id = ?;
delete from orders where id = ?;
