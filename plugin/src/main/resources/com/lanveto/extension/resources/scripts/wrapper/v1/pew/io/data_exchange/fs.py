"""CMD mode: inputs are files in ``<working dir>/inputs``, outputs files in ``<working dir>/outputs``."""
import pathlib

from pew.io._types import Target
from pew.io.conversion import to_zip, zip_entries
from pew.io.data_exchange.base import DataExchange


class FileSystemExchange(DataExchange):

    def __init__(self, working_dir, remote_sources=None):
        super().__init__(remote_sources)
        self.inputs = pathlib.Path(working_dir) / "inputs"
        self.outputs = pathlib.Path(working_dir) / "outputs"
        self.outputs.mkdir(parents=True, exist_ok=True)

    def read(self, input_id, collection):
        data = (self.inputs / input_id).read_bytes()
        return zip_entries(data) if collection else [data]

    def send(self, output, elements):
        path = self.outputs / output.name
        if elements is not None:
            path.write_bytes(to_zip(elements) if output.collection else elements[0])
        elif output.target == Target.PYTHON:
            # the studio opens a file for every expected output, also for those kept in Python
            path.write_bytes(to_zip([]) if output.collection else b"")
