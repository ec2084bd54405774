"""The data exchange: where inputs with source ``solrevex`` come from and where outputs go."""


class DataExchange:

    def __init__(self, remote_sources=None):
        self.remote_sources = remote_sources or {}

    def read(self, input_id, collection):
        """The raw elements (list of bytes) of the studio input ``input_id`` (one element unless a collection)."""
        raise NotImplementedError

    def send(self, output, elements):
        """Hands over the raw ``elements`` of ``output``; ``None``: nothing to send (kept in Python or no value)."""
        raise NotImplementedError

    def fetch(self, object_id, remote_id):
        """An object kept by another Python server (``remote_id``), fetched over the network."""
        from pew.io.data_exchange.network import fetch_remote
        return fetch_remote(self.remote_sources, object_id, remote_id)
