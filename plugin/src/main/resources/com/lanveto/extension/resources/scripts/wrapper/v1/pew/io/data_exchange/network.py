"""WebSocket mode: inputs are requested from the studio and outputs sent back over the execution's connection.

Also fetches objects kept by other Python servers (FETCH, see the WebSocket protocol); this part is used in both
modes and needs only the ``websockets`` package.
"""
import json
import pickle
import uuid

from pew.io.data_exchange.base import DataExchange


class NetworkExchange(DataExchange):
    """``channel``: the running execution (``request_data``, ``send_result``, ``send_completed``)."""

    def __init__(self, channel, remote_sources=None):
        super().__init__(remote_sources)
        self.channel = channel

    def read(self, input_id, collection):
        return self.channel.request_data(input_id)

    def send(self, output, elements):
        if elements is None:
            self.channel.send_completed(output.id)
        else:
            self.channel.send_result(elements)


def fetch_remote(remote_sources, object_id, remote_id):
    from websockets.sync.client import connect
    if remote_id not in remote_sources:
        raise KeyError(f"Unknown remote Python server {remote_id} holding object {object_id}")
    source = remote_sources[remote_id]
    request = {"type": "FETCH", "data": {"execution_id": str(uuid.uuid4()), "object_id": object_id}}
    with connect(source["url"], additional_headers={"Authorization": source["authorization"]},
                 max_size=None) as ws:
        ws.send(json.dumps(request))
        data = b""
        while True:
            message = ws.recv()
            if isinstance(message, bytes):
                data += message
                continue
            message = json.loads(message)
            if message.get("type") == "CONTROL" and message["data"].get("control_message") == "EOF":
                return pickle.loads(data)
            if message.get("type") in ("FAILED", "ERROR") or message.get("data", {}).get("control_message") == "ERROR":
                raise RuntimeError(f"Fetching object {object_id} from {remote_id} failed: {message.get('message')}")
