-- PostgreSQL schema for the mediamagic library tables (no data rows).

CREATE TABLE system_properties (
    name text NOT NULL,
    value text,
    source text NOT NULL,
    PRIMARY KEY (source, name)
);

CREATE FUNCTION save_system_property(source text, name text, value text) RETURNS boolean AS $$
    INSERT INTO system_properties (source, name, value) VALUES ($1, $2, $3)
    ON CONFLICT (source, name) DO UPDATE SET value = EXCLUDED.value
    RETURNING true
$$ LANGUAGE sql;

CREATE TABLE users (
    username text PRIMARY KEY,
    password text,
    active boolean NOT NULL DEFAULT true,
    groups text,
    log_level text,
    language text,
    auth_type text,
    otp_json text,
    barcode text,
    name text,
    grade integer NOT NULL DEFAULT 0
);

CREATE TABLE user_log (
    id serial PRIMARY KEY,
    type text,
    username text,
    start_time timestamp,
    end_time timestamp,
    agent text,
    terminal text
);

CREATE TABLE auth_tokens (
    series text PRIMARY KEY,
    token text,
    username text,
    type text,
    expires timestamp,
    last_used timestamp
);

CREATE TABLE license (
    name text PRIMARY KEY,
    value text
);

CREATE TABLE fixed_license (
    uid text PRIMARY KEY,
    expires date,
    sum integer[],
    type text
);

CREATE TABLE leased_license (
    uid text NOT NULL,
    expires timestamp,
    type text,
    username text
);

CREATE TABLE terminal_names (
    uid text PRIMARY KEY,
    name text,
    location text,
    groups text,
    updated_at timestamp DEFAULT now()
);

CREATE TABLE outgoing_mail (
    id serial PRIMARY KEY,
    priority integer NOT NULL DEFAULT 0,
    username text,
    smtp_security text,
    smtp_host text,
    smtp_user text,
    smtp_pass text,
    smtp_port integer,
    reply_address text,
    mail_signature text,
    cc_mail boolean NOT NULL DEFAULT false
);

CREATE TABLE storage_configuration (
    name text PRIMARY KEY,
    type text,
    config text,
    description text
);

CREATE TABLE multi_page_format (
    id serial PRIMARY KEY,
    description text,
    json text,
    created_at timestamp DEFAULT now(),
    updated_at timestamp DEFAULT now()
);

CREATE TABLE label_page_format (
    make text NOT NULL,
    type text NOT NULL,
    rows integer,
    cols integer,
    top_cm double precision,
    left_cm double precision,
    width_cm double precision,
    height_cm double precision,
    h_pitch_cm double precision,
    v_pitch_cm double precision,
    PRIMARY KEY (make, type)
);

CREATE TABLE blacklist (
    telephone_no text PRIMARY KEY,
    manual boolean,
    blacklisted boolean
);

CREATE SCHEMA large;

CREATE TABLE large.access_log (
    terminal text,
    username text,
    table_name text,
    type text,
    key text[]
);
