"""Data exchange implementations: files (CMD mode, ``working_dir`` given) or the WebSocket connection."""
from pew.io.data_exchange.base import DataExchange
from pew.io.data_exchange.fs import FileSystemExchange
from pew.io.data_exchange.network import NetworkExchange


def create_data_exchange(parameters, channel=None):
    """The exchange for args.json's ``data_exchange.parameters`` (``channel``: WebSocket execution, if any)."""
    remote_sources = parameters.get("remote_sources") or {}
    if channel is not None:
        return NetworkExchange(channel, remote_sources)
    return FileSystemExchange(parameters["working_dir"], remote_sources)
