create table hsms (hsm_id int, ip_address varchar(40), hsm_status char(1), hsm_protocol varchar(20), port_id varchar(10));
create table card_programs (card_prg_id varchar(20), service_code varchar(3));
create table card_prog_keys (card_prg_id varchar(20), pvk_hsm_index int, cvk_hsm_index int);
create table cards (card_no varchar(19), expiry_on date, card_prg_id varchar(20), pin_offset varchar(12));
create table iso_switches (i_zpk varchar(48));
