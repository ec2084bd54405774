"""WebSocket mode: the Python server the studio sends executions to (see start_ws_server.py)."""
from pew.websocket._core import run_server
