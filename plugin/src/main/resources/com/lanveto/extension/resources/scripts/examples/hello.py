import platform
import sys

print("Hello from Python " + platform.python_version() + "!")
print("Interpreter: " + sys.executable)

for name in ("numpy", "pandas", "pyarrow"):
    try:
        module = __import__(name)
        print(f"{name} {module.__version__}")
    except ImportError:
        print(f"{name} is not installed")
