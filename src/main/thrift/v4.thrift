// Wire line protocol version 4: every message follows an 8-byte header (length, type).
namespace java com.galrilor.wirelineprotocol.messages.v4

enum MessageTypes {
  ProtocolCompatibleRequest = 1,
  ProtocolCompatibleResponse = 2,
  ProtocolIncompatibleResponse = 3,
  ClearTextTunnelRequest = 4,
  TunnelSupportedResponse = 5,
  PlainAuthenticationRequest = 6,
  KerberosAuthenticationRequest = 7,
  GssNegotiationMsg = 8,
  AuthenticationOkResponse = 9,
  SessionChangeRequest = 10,
  SessionChangeResponse = 11,
  QueryExecuteRequest = 12,
  QueryReceiptResponse = 13,
  RowMetadataResponse = 14,
  RowDataResponse = 15,
  StatementResponse = 16,
  QueryExecuteResponse = 17,
  WarningResponse = 18,
  ErrorResponse = 19,
  PingRequest = 20,
  PingResponse = 21
}

enum DataType {
  NULL, BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DECIMAL, VARCHAR, VARBINARY,
  DATE, TIME, TIMESTAMP, INTERVAL
}

enum IntervalType {
  YEAR_MONTH, DAY_TIME
}

struct Date {
  1: i32 year,
  2: i32 month,
  3: i32 day,
  4: optional string tzName,
  5: optional i16 offsetHours,
  6: optional i16 offsetMinutes
}

struct Time {
  1: i32 hour,
  2: i32 minute,
  3: i32 second,
  4: optional string tzName,
  5: optional i16 offsetHours,
  6: optional i16 offsetMinutes
}

struct Timestamp {
  1: i32 year,
  2: i32 month,
  3: i32 day,
  4: i32 hour,
  5: i32 minute,
  6: i32 second,
  7: i32 nanoseconds,
  8: optional string tzName,
  9: optional i16 offsetHours,
  10: optional i16 offsetMinutes
}

struct Interval {
  1: IntervalType type,
  2: i64 year,
  3: i64 month,
  4: i64 day,
  5: i64 hour,
  6: i64 minute,
  7: i64 second,
  8: i64 nanoseconds
}

struct ColumnMetadata {
  1: string columnName,
  2: DataType columnType,
  3: i32 precision,
  4: i32 scale,
  5: bool isNullable
}

struct ColumnValue {
  1: optional bool isNull,
  2: optional bool booleanVal,
  3: optional i8 tinyIntVal,
  4: optional i16 smallIntVal,
  5: optional i32 integerVal,
  6: optional i64 bigintVal,
  7: optional double doubleVal,
  8: optional string bigDecimalVal,
  9: optional string stringVal,
  10: optional binary binaryVal,
  11: optional Date dateVal,
  12: optional Time timeVal,
  13: optional Timestamp timestampVal,
  14: optional Interval intervalVal
}

struct Row {
  1: list<ColumnValue> columns
}

struct ClearTextTunnelRequest {
}

struct TunnelSupportedResponse {
}

struct PlainAuthenticationRequest {
  1: string username,
  2: string password
}

struct KerberosAuthenticationRequest {
  1: string clientPrincipal,
  2: binary token
}

struct GssNegotiationMsg {
  1: binary token
}

struct AuthenticationOkResponse {
}

struct SessionChangeRequest {
}

struct SessionChangeResponse {
}

struct QueryExecuteRequest {
  1: string sql,
  2: optional i32 maxRowsToReturn
}

struct StatementReceipt {
  1: i64 statementId
}

struct QueryReceiptResponse {
  1: list<StatementReceipt> statementReceipts
}

struct RowMetadataResponse {
  1: list<ColumnMetadata> columns
}

struct RowDataResponse {
  1: list<Row> rows
}

struct StatementResponse {
  1: i64 numAffectedRows
}

struct QueryExecuteResponse {
}

struct WarningResponse {
  1: string warningString,
  2: string sqlStateCode,
  3: i32 warningCode,
  4: optional string stackTrace
}

struct ErrorResponse {
  1: string errorString,
  2: string sqlStateCode,
  3: i32 errorCode,
  4: optional string stackTrace
}

struct PingRequest {
}

struct PingResponse {
}
