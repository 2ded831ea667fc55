insert into hsms values (1, '127.0.0.1', 'A', 'TCP', '1500');
insert into card_programs values ('1', '101');
insert into card_prog_keys values ('1', 2, 1);
insert into cards values ('4123456789012345', '2027-03-31', '1', '9126');
