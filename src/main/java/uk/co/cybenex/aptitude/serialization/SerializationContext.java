/*
 * Holds options for serialization: the date-time precision, which defaults to microseconds, and a
 * versioned-data-message flag, which defaults to false. Clone creates a new context with default
 * settings and then copies both settings into it through CopyTo. A field that CopyTo does not copy
 * is reset to its default in every clone.
 */
package uk.co.cybenex.aptitude.serialization;

    public class SerializationContext {

        /**
         * Gives the same result as the constructor: a context with the default settings.
         */
        public static SerializationContext New() {
            return new SerializationContext();
        }

        public enum enumDateTimeFormat {
            Milliseconds,
            Microseconds
        }

        private enumDateTimeFormat _dateTimeFormat = enumDateTimeFormat.Microseconds;

        public enumDateTimeFormat GetDateTimeFormat() {
            return _dateTimeFormat;
        }

        public void setDateTimeFormat(enumDateTimeFormat dtFormat) {
            _dateTimeFormat= dtFormat;
        }

        public SerializationContext Clone() {
            SerializationContext result = new SerializationContext();
            this.CopyTo(result);
            return result;
        }

        public void CopyTo(SerializationContext ctx) {
            ctx.setDateTimeFormat(_dateTimeFormat);
            ctx.setVersionedDataMessage(this._versionedDataMessage);
        }


        private boolean _versionedDataMessage = false;

        public boolean getVersionedDataMessage() {
            return _versionedDataMessage;
        }

        public void setVersionedDataMessage(boolean _versionedDataMessage) {
            this._versionedDataMessage = _versionedDataMessage;
        }
    }
