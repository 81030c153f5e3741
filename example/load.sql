-- One-time setup: the items that orders refer to
insert into item values (1, 'Widget', 2.50), (2, 'Gadget', 7.25), (3, 'Sprocket', 0.80);
