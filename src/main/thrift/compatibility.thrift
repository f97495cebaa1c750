// Protocol version handshake. ProtocolIncompatibleResponse is kept as Java source in the same package.
namespace java com.galrilor.wirelineprotocol.messages.compatibility

struct ProtocolCompatibleRequest {
  1: i32 clientProtocolVersion,
  2: optional string clientDescription
}

struct ProtocolCompatibleResponse {
}
