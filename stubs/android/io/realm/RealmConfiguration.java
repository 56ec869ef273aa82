package io.realm;

/**
 * Stand-in for Realm's RealmConfiguration and its Builder: names the in-memory store a Realm
 * opens.
 */
public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The store lives in memory and starts empty with each process, so no schema is kept. */
        public Builder schemaVersion(long version) {
            return this;
        }

        /** A store that starts empty never needs a migration. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
