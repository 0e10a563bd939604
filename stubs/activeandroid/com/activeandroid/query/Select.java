// Stands in for ActiveAndroid's Select query: new Select().from(type).where(..).orderBy(..).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.List;

public class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }

    public static class From<T extends Model> {
        private final Class<T> type;
        private String where;
        private Object[] args;
        private String orderBy;

        From(Class<T> type) {
            this.type = type;
        }

        public From<T> where(String clause, Object... args) {
            this.where = clause;
            this.args = args;
            return this;
        }

        public From<T> orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public List<T> execute() {
            return Model.query(type, where, args, orderBy, null);
        }

        public T executeSingle() {
            List<T> rows = Model.query(type, where, args, orderBy, "1");
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
