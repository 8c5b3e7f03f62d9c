-- Stand-in for the cstore_fdw columnar extension, which Debian does not ship. It gives the
-- project's CREATE FOREIGN TABLE ... SERVER CSTORE_SERVER a server to name, and an event trigger
-- that swaps each new foreign table for a plain table with the same columns and defaults, so the
-- project's COPY, SELECT and UPDATE run on it unchanged. Run as a superuser; safe to run again.
DO $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_foreign_data_wrapper WHERE fdwname = 'cstore_fdw') THEN
		CREATE FOREIGN DATA WRAPPER cstore_fdw;
	END IF;
END $$;
CREATE SERVER IF NOT EXISTS cstore_server FOREIGN DATA WRAPPER cstore_fdw;
GRANT USAGE ON FOREIGN SERVER cstore_server TO PUBLIC;

CREATE OR REPLACE FUNCTION cstore_stand_in() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE
	t record;
BEGIN
	-- relkind 'f' skips an IF NOT EXISTS that found the table already swapped.
	FOR t IN SELECT n.nspname, c.relname FROM pg_event_trigger_ddl_commands() d
			JOIN pg_class c ON c.oid = d.objid JOIN pg_namespace n ON n.oid = c.relnamespace
			WHERE c.relkind = 'f' LOOP
		EXECUTE format('CREATE TABLE %I.%I (LIKE %I.%I INCLUDING DEFAULTS)', t.nspname, t.relname || '_cstore', t.nspname, t.relname);
		EXECUTE format('DROP FOREIGN TABLE %I.%I', t.nspname, t.relname);
		EXECUTE format('ALTER TABLE %I.%I RENAME TO %I', t.nspname, t.relname || '_cstore', t.relname);
	END LOOP;
END $$;
DROP EVENT TRIGGER IF EXISTS cstore_stand_in;
CREATE EVENT TRIGGER cstore_stand_in ON ddl_command_end WHEN TAG IN ('CREATE FOREIGN TABLE')
	EXECUTE FUNCTION cstore_stand_in();
